// Stand-in for the game's (Minecraft 1.12.2) ExtendedBlockStorage: a 16-high section of a chunk.
package net.minecraft.world.chunk.storage;

import net.minecraft.block.state.IBlockState;

public class ExtendedBlockStorage {

    private final int baseY;
    private final IBlockState[] states = new IBlockState[4096];

    public ExtendedBlockStorage(int baseY) {
        this.baseY = baseY;
    }

    /** isEmpty: no block set. */
    public boolean func_76663_a() {
        for (IBlockState state : states) {
            if (state != null) {
                return false;
            }
        }

        return true;
    }

    /** getYLocation: the lowest y of the section. */
    public int func_76662_d() {
        return baseY;
    }

    /** get: the state at local coordinates, null where none. */
    public IBlockState func_177485_a(int x, int y, int z) {
        // Unset gives null; the game's section gives air.
        return states[y << 8 | z << 4 | x];
    }

    /** set */
    public void func_177484_a(int x, int y, int z, IBlockState state) {
        states[y << 8 | z << 4 | x] = state;
    }
}
