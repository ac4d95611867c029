// Stand-in for the game's (Minecraft 1.12.2) Block: a registry entry with one state for each meta 0 to 15.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraftforge.registries.RegistryEntry;

public class Block extends RegistryEntry<Block> {

    private final State[] states = new State[16];

    public Block(Material material) {
        for (int meta = 0; meta < states.length; meta++) {
            states[meta] = new State(meta);
        }
    }

    /** setTranslationKey: only the name the game shows, so nothing is kept. */
    public Block func_149663_c(String key) {
        return this;
    }

    /** setHardness: nothing here mines, so nothing is kept. */
    public Block func_149711_c(float hardness) {
        return this;
    }

    /** setResistance: nothing here explodes, so nothing is kept. */
    public Block func_149752_b(float resistance) {
        return this;
    }

    /** getMetaFromState */
    public int func_176201_c(IBlockState state) {
        return ((State) state).meta;
    }

    /** getStateFromMeta: throws for a meta outside 0 to 15. */
    public IBlockState func_176203_a(int meta) {
        // Each meta gives its own state here; the game's Block gives the default state for any
        // meta.
        return states[meta];
    }

    /** getDefaultState */
    public IBlockState func_176223_P() {
        return states[0];
    }

    private final class State implements IBlockState {

        private final int meta;

        private State(int meta) {
            this.meta = meta;
        }

        @Override
        public Block func_177230_c() {
            return Block.this;
        }
    }
}
