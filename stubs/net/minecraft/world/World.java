// Stand-in for the game's (Minecraft 1.12.2) World: blocks kept in its chunks' sections, tile entities by
// position, loaded entities and players, a dimension and a name. Spawning posts EntityJoinWorldEvent.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public class World {

    /** isRemote: a client's copy of the world. */
    public boolean field_72995_K;

    /** provider */
    public final Provider field_73011_w;

    /** playerEntities */
    public final List<EntityPlayer> field_73010_i = new ArrayList<EntityPlayer>();

    /** loadedTileEntityList */
    public final List<TileEntity> field_147482_g = new ArrayList<TileEntity>();

    private final Info info;
    private final List<Entity> loadedEntities = new ArrayList<Entity>();
    private final Map<Long, Chunk> chunks = new HashMap<Long, Chunk>();
    private final Map<BlockPos, TileEntity> tiles = new HashMap<BlockPos, TileEntity>();

    public World(String name, int dimension) {
        field_73011_w = new Provider(dimension);
        info = new Info(name);
    }

    /** getWorldInfo */
    public Info func_72912_H() {
        return info;
    }

    /** getLoadedEntityList */
    public List<Entity> func_72910_y() {
        return loadedEntities;
    }

    /** getChunk: made empty on first use. */
    public Chunk func_72964_e(int x, int z) {
        Long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        Chunk chunk = chunks.get(key);

        if (chunk == null) {
            chunk = new Chunk(this, x, z);
            chunks.put(key, chunk);
        }

        return chunk;
    }

    /** getBlockState: null where no block was set. */
    public IBlockState func_180495_p(BlockPos pos) {
        ExtendedBlockStorage section = section(pos);
        // The game gives air, never null, for an unset position.
        return section == null ? null : section.func_177485_a(pos.func_177958_n() & 15, pos.func_177956_o() & 15, pos.func_177952_p() & 15);
    }

    /** setBlockState: the flags (block updates, client sync) mean nothing here. */
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        ExtendedBlockStorage[] sections = chunkAt(pos).func_76587_i();
        // A y outside 0 to 255 throws here; the game returns false.
        int index = pos.func_177956_o() >> 4;

        if (sections[index] == null) {
            sections[index] = new ExtendedBlockStorage(index << 4);
        }

        sections[index].func_177484_a(pos.func_177958_n() & 15, pos.func_177956_o() & 15, pos.func_177952_p() & 15, state);
        return true;
    }

    /** getTileEntity */
    public TileEntity func_175625_s(BlockPos pos) {
        return tiles.get(pos);
    }

    /** setTileEntity: the tile takes the position and joins the loaded tiles. */
    public void func_175690_a(BlockPos pos, TileEntity tile) {
        field_147482_g.remove(tiles.put(pos, tile));
        field_147482_g.add(tile);
        tile.func_174878_a(pos);
    }

    /** spawnEntity: added unless a handler cancels its EntityJoinWorldEvent. */
    public boolean func_72838_d(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this))) {
            return false;
        }

        // Players are not added to field_73010_i here, unlike the game.
        loadedEntities.add(entity);
        return true;
    }

    private Chunk chunkAt(BlockPos pos) {
        return func_72964_e(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
    }

    private ExtendedBlockStorage section(BlockPos pos) {
        return chunkAt(pos).func_76587_i()[pos.func_177956_o() >> 4];
    }

    /** The world's dimension. */
    public static final class Provider {

        private final int dimension;

        private Provider(int dimension) {
            this.dimension = dimension;
        }

        public int getDimension() {
            return dimension;
        }
    }

    /** The world's saved information: its name. */
    public static final class Info {

        private final String name;

        private Info(String name) {
            this.name = name;
        }

        /** getWorldName */
        public String func_76065_j() {
            return name;
        }
    }
}
