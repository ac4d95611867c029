// Stand-in for the loader's (Forge for 1.12.2) EntityEntry: an entity type, made from its class's World constructor.
package net.minecraftforge.fml.common.registry;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;
import net.minecraftforge.registries.RegistryEntry;

public class EntityEntry extends RegistryEntry<EntityEntry> {

    private final Class<? extends Entity> entityClass;

    /**
     * Class only, unlike Forge, which also takes a name.
     */
    public EntityEntry(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public Entity newInstance(World world) {
        try {
            return entityClass.getConstructor(World.class).newInstance(world);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
