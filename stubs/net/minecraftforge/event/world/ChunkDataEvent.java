// Stand-in for the loader's (Forge for 1.12.2) ChunkDataEvent: a chunk's data being saved.
package net.minecraftforge.event.world;

import net.minecraft.world.chunk.Chunk;

public class ChunkDataEvent extends ChunkEvent {

    public ChunkDataEvent(Chunk chunk) {
        super(chunk);
    }

    /**
     * Carries no chunk NBT data, unlike Forge's Save.
     */
    public static class Save extends ChunkDataEvent {

        public Save(Chunk chunk) {
            super(chunk);
        }
    }
}
