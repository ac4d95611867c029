// Stand-in for the game's (Minecraft 1.12.2) CompressedStreamTools: reads and writes one compound in the
// gzip-compressed binary NBT format, handed on to the served adventure-nbt.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.kyori.adventure.nbt.BinaryTagIO;

public class CompressedStreamTools {

    /** readCompressed */
    public static NBTTagCompound func_74796_a(InputStream input) throws IOException {
        return NBTTagCompound.fromBinaryTag(BinaryTagIO.unlimitedReader().read(input, BinaryTagIO.Compression.GZIP));
    }

    /** writeCompressed */
    public static void func_74799_a(NBTTagCompound compound, OutputStream output) throws IOException {
        BinaryTagIO.writer().write(compound.toBinaryTag(), output, BinaryTagIO.Compression.GZIP);
    }
}
