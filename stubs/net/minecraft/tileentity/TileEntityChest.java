// Stand-in for the game's (Minecraft 1.12.2) TileEntityChest: a tile with 27 inventory slots.
package net.minecraft.tileentity;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;

/**
 * Empty slots read as null here, unlike the game's chest, which gives ItemStack.EMPTY.
 */
public class TileEntityChest extends TileEntity implements IInventory {

    private final InventoryBasic slots = new InventoryBasic(27);

    public TileEntityChest() {
        super("minecraft:chest");
    }

    @Override
    public int func_70302_i_() {
        return slots.func_70302_i_();
    }

    @Override
    public ItemStack func_70301_a(int index) {
        return slots.func_70301_a(index);
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        slots.func_70299_a(index, stack);
    }
}
