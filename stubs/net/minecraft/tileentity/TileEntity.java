// Stand-in for the game's (Minecraft 1.12.2) TileEntity: a tile with a type id, a position and its own data.
// A type is registered by its id; a tile of a registered type is made back from its tag.
package net.minecraft.tileentity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class TileEntity {

    private static final Set<String> TYPES = new HashSet<String>();

    private final String id;

    /** The tile's own data, written beside its id and position. */
    public final NBTTagCompound data = new NBTTagCompound();

    private BlockPos pos;

    public TileEntity(String id) {
        this.id = id;
    }

    /** The host's part: a mod registers a tile type under its id. */
    public static void register(String id) {
        TYPES.add(id);
    }

    /** writeToNBT: the data, the id and the position "x", "y", "z". */
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        tag.func_179237_a(data);
        tag.func_74778_a("id", id);
        tag.func_74768_a("x", pos.func_177958_n());
        tag.func_74768_a("y", pos.func_177956_o());
        tag.func_74768_a("z", pos.func_177952_p());
        return tag;
    }

    /** create: a tile of the type the tag's "id" names, read from the tag; null if that type is unknown. */
    public static TileEntity func_190200_a(World world, NBTTagCompound tag) {
        String id = tag.func_74779_i("id");

        if (!TYPES.contains(id)) {
            return null;
        }

        // Always a plain TileEntity, never the registered subclass as in the game.
        TileEntity tile = new TileEntity(id);
        tile.data.func_179237_a(tag);
        tile.func_174878_a(new BlockPos(tag.func_74762_e("x"), tag.func_74762_e("y"), tag.func_74762_e("z")));
        return tile;
    }

    /** setPos */
    public void func_174878_a(BlockPos pos) {
        this.pos = pos;
    }

    /** markDirty: the game would save the chunk again; nothing is saved here. */
    public void func_70296_d() {
    }
}
