// Stand-in for the game's (Minecraft 1.12.2) ItemStack: an item with a count, a damage and a tag.
package net.minecraft.item;

import net.minecraft.nbt.NBTTagCompound;

public class ItemStack {

    private final Item item;
    private final int count;
    private final int damage;
    private NBTTagCompound tag;

    public ItemStack(Item item, int count, int damage) {
        this.item = item;
        this.count = count;
        this.damage = damage;
    }

    /** isEmpty */
    public boolean func_190926_b() {
        // The game also treats air as empty.
        return item == null || count <= 0;
    }

    /** getItem */
    public Item func_77973_b() {
        return item;
    }

    /** getTagCompound: null when none. */
    public NBTTagCompound func_77978_p() {
        return tag;
    }

    /** setTagCompound */
    public void func_77982_d(NBTTagCompound tag) {
        this.tag = tag;
    }

    /** getCount */
    public int func_190916_E() {
        return count;
    }

    /** getItemDamage */
    public int func_77960_j() {
        return damage;
    }
}
