// Stand-in for the game's (Minecraft 1.12.2) Item: a registry entry.
package net.minecraft.item;

import net.minecraftforge.registries.RegistryEntry;

public class Item extends RegistryEntry<Item> {

    /** setTranslationKey: only the name the game shows, so nothing is kept. */
    public Item func_77655_b(String key) {
        return this;
    }
}
