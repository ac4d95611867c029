// Stand-in for the loader's (Forge for 1.12.2) registry entry: what a registry keeps under a registry name.
package net.minecraftforge.registries;

import net.minecraft.util.ResourceLocation;

public class RegistryEntry<V> {

    private ResourceLocation registryName;

    @SuppressWarnings("unchecked")
    public V setRegistryName(String namespace, String path) {
        registryName = new ResourceLocation(namespace + ":" + path);
        return (V) this;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }
}
