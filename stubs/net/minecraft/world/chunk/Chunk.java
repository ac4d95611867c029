// Stand-in for the game's (Minecraft 1.12.2) Chunk: a 16 by 16 column of 16 sections, null where none.
package net.minecraft.world.chunk;

import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk {

    /** world */
    public final World field_76637_e;

    /** x */
    public final int field_76635_g;

    /** z */
    public final int field_76647_h;

    private final ExtendedBlockStorage[] sections = new ExtendedBlockStorage[16];

    public Chunk(World world, int x, int z) {
        field_76637_e = world;
        field_76635_g = x;
        field_76647_h = z;
    }

    /** getBlockStorageArray */
    public ExtendedBlockStorage[] func_76587_i() {
        return sections;
    }
}
