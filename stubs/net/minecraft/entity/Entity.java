// Stand-in for the game's (Minecraft 1.12.2) Entity: a UUID, a position and a dead flag in a world,
// written to and read from NBT. A type is registered by its class (see EntityEntry).
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class Entity {

    /** world */
    public World field_70170_p;

    /** isDead */
    public boolean field_70128_L;

    /** posX */
    public double field_70165_t;

    /** posY */
    public double field_70163_u;

    /** posZ */
    public double field_70161_v;

    private UUID uuid = UUID.randomUUID();

    public Entity(World world) {
        field_70170_p = world;
    }

    /** getUniqueID */
    public UUID func_110124_au() {
        return uuid;
    }

    /** setWorld */
    public void func_70029_a(World world) {
        field_70170_p = world;
    }

    /** writeWithoutTypeId: the UUID and the position. */
    public NBTTagCompound func_189511_e(NBTTagCompound tag) {
        // The game writes UUIDMost, UUIDLeast and a Pos list instead of these keys.
        tag.func_74778_a("UUID", uuid.toString());
        tag.func_74780_a("PosX", field_70165_t);
        tag.func_74780_a("PosY", field_70163_u);
        tag.func_74780_a("PosZ", field_70161_v);
        return tag;
    }

    /** readFromNBT: what func_189511_e wrote. */
    public void func_70020_e(NBTTagCompound tag) {
        uuid = UUID.fromString(tag.func_74779_i("UUID"));
        field_70165_t = tag.func_74769_h("PosX");
        field_70163_u = tag.func_74769_h("PosY");
        field_70161_v = tag.func_74769_h("PosZ");
    }
}
