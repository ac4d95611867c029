// Stand-in for the game's (Minecraft 1.12.2) EntityList: entities made from and named by the registered types.
package net.minecraft.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.EntityEntry;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public class EntityList {

    /** createEntityFromNBT: a new entity of the type the tag's "id" names, read from the tag; null if unknown. */
    public static Entity func_75615_a(NBTTagCompound tag, World world) {
        EntityEntry entry = ForgeRegistries.ENTITIES.getValue(new ResourceLocation(tag.func_74779_i("id")));

        if (entry == null) {
            return null;
        }

        Entity entity = entry.newInstance(world);
        entity.func_70020_e(tag);
        return entity;
    }

    /** getKey: the registry name of the entity's type; null if its class is not registered. */
    public static ResourceLocation func_191301_a(Entity entity) {
        for (EntityEntry entry : ForgeRegistries.ENTITIES.getValues()) {
            if (entry.getEntityClass() == entity.getClass()) {
                return entry.getRegistryName();
            }
        }

        return null;
    }
}
