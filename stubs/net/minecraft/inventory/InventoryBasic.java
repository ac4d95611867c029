// Stand-in for the game's (Minecraft 1.12.2) InventoryBasic: a fixed number of slots, empty ones null.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public class InventoryBasic implements IInventory {

    private final ItemStack[] slots;

    public InventoryBasic(int size) {
        // Empty slots are null; the game's hold ItemStack.EMPTY.
        slots = new ItemStack[size];
    }

    @Override
    public int func_70302_i_() {
        return slots.length;
    }

    @Override
    public ItemStack func_70301_a(int index) {
        return slots[index];
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        slots[index] = stack;
    }
}
