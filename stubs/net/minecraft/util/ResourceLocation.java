// Stand-in for the game's (Minecraft 1.12.2) ResourceLocation: a "namespace:path" name.
package net.minecraft.util;

public class ResourceLocation {

    private final String namespace;
    private final String path;

    /** "namespace:path"; without a colon the namespace is "minecraft". */
    public ResourceLocation(String id) {
        // The game also lowercases both parts; case matters here.
        int colon = id.indexOf(':');
        namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        path = id.substring(colon + 1);
    }

    /** getNamespace */
    public String func_110624_b() {
        return namespace;
    }

    /** getPath */
    public String func_110623_a() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
