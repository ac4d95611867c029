// Stand-in for the game's (Minecraft 1.12.2) EntityItem: a dropped item stack.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityItem extends Entity {

    private ItemStack stack;

    public EntityItem(World world, ItemStack stack) {
        super(world);
        this.stack = stack;
    }

    /** getItem */
    public ItemStack func_92059_d() {
        return stack;
    }

    /** setItem */
    public void func_92058_a(ItemStack stack) {
        this.stack = stack;
    }
}
