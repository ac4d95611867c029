// Stand-in for the loader's (Forge for 1.12.2) registry: entries keyed by their registry names.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class Registry<V extends RegistryEntry<V>> {

    private final Map<ResourceLocation, V> entries = new LinkedHashMap<ResourceLocation, V>();

    public void register(V entry) {
        // A null name is kept, unlike Forge, which throws.
        entries.put(entry.getRegistryName(), entry);
    }

    /** The entry registered under the name, null when none. */
    public V getValue(ResourceLocation name) {
        return entries.get(name);
    }

    public Collection<V> getValues() {
        return entries.values();
    }

    /** The host's part: a new launch starts with nothing registered. */
    public void clear() {
        entries.clear();
    }
}
