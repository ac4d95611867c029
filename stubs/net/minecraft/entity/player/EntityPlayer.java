// Stand-in for the game's (Minecraft 1.12.2) EntityPlayer: a player with a 36-slot inventory.
package net.minecraft.entity.player;

import net.minecraft.entity.Entity;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.world.World;

/**
 * The game's player inventory has 41 slots, counting armor and offhand.
 */
public class EntityPlayer extends Entity {

    /** inventory */
    public final IInventory field_71071_by = new InventoryBasic(36);

    public EntityPlayer(World world) {
        super(world);
    }
}
