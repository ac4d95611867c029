// Stand-in for the loader's (Forge for 1.12.2) RegistryEvent: registering into a registry, and the ids that a
// world names but no registry holds, each of which a handler may warn about or remap to an entry.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.GenericEvent;
import net.minecraftforge.registries.Registry;
import net.minecraftforge.registries.RegistryEntry;

public class RegistryEvent<T extends RegistryEntry<T>> extends GenericEvent<T> {

    RegistryEvent(Class<T> type) {
        super(type);
    }

    public static class Register<T extends RegistryEntry<T>> extends RegistryEvent<T> {

        private final Registry<T> registry;

        public Register(Class<T> type, Registry<T> registry) {
            super(type);
            this.registry = registry;
        }

        public Registry<T> getRegistry() {
            return registry;
        }
    }

    public static class MissingMappings<T extends RegistryEntry<T>> extends RegistryEvent<T> {

        private final List<Mapping<T>> mappings = new ArrayList<Mapping<T>>();

        public MissingMappings(Class<T> type, String... missingIds) {
            super(type);

            for (String id : missingIds) {
                mappings.add(new Mapping<T>(new ResourceLocation(id)));
            }
        }

        public List<Mapping<T>> getAllMappings() {
            return mappings;
        }

        /** One missing id; the host reads back what it was told. */
        public static class Mapping<T> {

            public final ResourceLocation key;

            private boolean warned;
            private T target;

            Mapping(ResourceLocation key) {
                this.key = key;
            }

            public void warn() {
                warned = true;
            }

            /**
             * Warn and remap both stick here; in Forge the last call decides the action.
             */
            public void remap(T target) {
                this.target = target;
            }

            public boolean isWarned() {
                return warned;
            }

            /** The entry it was remapped to, null when none. */
            public T getTarget() {
                return target;
            }
        }
    }
}
