// Stand-in for the loader's (Forge for 1.12.2) ForgeRegistries: the registries of blocks, items and entity types.
package net.minecraftforge.fml.common.registry;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraftforge.registries.Registry;

public class ForgeRegistries {

    public static final Registry<Block> BLOCKS = new Registry<Block>();
    public static final Registry<Item> ITEMS = new Registry<Item>();
    public static final Registry<EntityEntry> ENTITIES = new Registry<EntityEntry>();
}
