// Stand-in for Minecraft 1.18.2 net.minecraft.nbt.IntArrayTag: an int array (UUIDs are stored as four ints).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds an int array tag, written as its length then each int.
 */
public final class IntArrayTag implements Tag {
    public final int[] value;

    public IntArrayTag(int[] value) { this.value = value; }

    public byte typeId() { return TAG_INT_ARRAY; }
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.value, value); }
    public int hashCode() { return Arrays.hashCode(value); }
    public String toString() { return "[I;" + Arrays.toString(value).replaceAll("[\\[\\] ]", "") + "]"; }
}
