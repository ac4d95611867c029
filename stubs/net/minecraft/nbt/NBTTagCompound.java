// Stand-in for the game's (Minecraft 1.12.2) NBTTagCompound: a mutable compound whose child compounds are
// shared by reference; every other value is kept as the served adventure-nbt tag of its type.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

public class NBTTagCompound {

    // Values are NBTTagCompound for child compounds and an adventure-nbt BinaryTag for anything else.
    private final Map<String, Object> tags = new LinkedHashMap<String, Object>();

    /** hasKey: whether the key holds a value of the type id (1 byte, 3 int, 6 double, 8 string, 10 compound). */
    public boolean func_150297_b(String key, int type) {
        Object value = tags.get(key);

        if (value == null) {
            return false;
        }

        // Type 99, which the game takes as any number, never matches here.
        int id = value instanceof NBTTagCompound ? 10 : ((BinaryTag) value).type().id();

        return id == type;
    }

    /** getCompoundTag: the child compound, or a new empty one that is not attached. */
    public NBTTagCompound func_74775_l(String key) {
        Object value = tags.get(key);
        return value instanceof NBTTagCompound ? (NBTTagCompound) value : new NBTTagCompound();
    }

    /** getString: "" when absent. */
    public String func_74779_i(String key) {
        Object value = tags.get(key);
        return value instanceof StringBinaryTag ? ((StringBinaryTag) value).value() : "";
    }

    /** getInteger: 0 when absent. */
    public int func_74762_e(String key) {
        Object value = tags.get(key);
        // Only an int counts here; the game's getInteger reads any stored number.
        return value instanceof IntBinaryTag ? ((IntBinaryTag) value).value() : 0;
    }

    /** getDouble: 0 when absent. */
    public double func_74769_h(String key) {
        Object value = tags.get(key);
        return value instanceof DoubleBinaryTag ? ((DoubleBinaryTag) value).value() : 0;
    }

    /** setTag */
    public void func_74782_a(String key, NBTTagCompound value) {
        tags.put(key, value);
    }

    /** setString */
    public void func_74778_a(String key, String value) {
        tags.put(key, StringBinaryTag.stringBinaryTag(value));
    }

    /** setInteger */
    public void func_74768_a(String key, int value) {
        tags.put(key, IntBinaryTag.intBinaryTag(value));
    }

    /** setDouble */
    public void func_74780_a(String key, double value) {
        tags.put(key, DoubleBinaryTag.doubleBinaryTag(value));
    }

    /** setBoolean: stored as a byte. */
    public void func_74757_a(String key, boolean value) {
        tags.put(key, value ? ByteBinaryTag.ONE : ByteBinaryTag.ZERO);
    }

    /** getKeySet */
    public Set<String> func_150296_c() {
        return tags.keySet();
    }

    /** removeTag */
    public void func_82580_o(String key) {
        tags.remove(key);
    }

    /** merge: copies every entry of the other compound into this one. */
    public void func_179237_a(NBTTagCompound other) {
        for (Map.Entry<String, Object> entry : other.tags.entrySet()) {
            Object value = entry.getValue();
            // A child compound replaces the one here; the game merges it into an existing child.
            tags.put(entry.getKey(), value instanceof NBTTagCompound ? ((NBTTagCompound) value).func_74737_b() : value);
        }
    }

    /** copy: a deep copy (adventure-nbt tags are immutable). */
    public NBTTagCompound func_74737_b() {
        NBTTagCompound copy = new NBTTagCompound();
        copy.func_179237_a(this);
        return copy;
    }

    CompoundBinaryTag toBinaryTag() {
        CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();

        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            Object value = entry.getValue();
            builder.put(entry.getKey(), value instanceof NBTTagCompound ? ((NBTTagCompound) value).toBinaryTag() : (BinaryTag) value);
        }

        return builder.build();
    }

    static NBTTagCompound fromBinaryTag(CompoundBinaryTag tag) {
        NBTTagCompound compound = new NBTTagCompound();

        for (Map.Entry<String, ? extends BinaryTag> entry : tag) {
            BinaryTag value = entry.getValue();
            compound.tags.put(entry.getKey(), value instanceof CompoundBinaryTag ? fromBinaryTag((CompoundBinaryTag) value) : value);
        }

        return compound;
    }

    /** The compound as SNBT text. */
    @Override
    public String toString() {
        try {
            return TagStringIO.get().asString(toBinaryTag());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
