// Stand-in for Minecraft 1.18.2 net.minecraft.nbt.IntTag: an int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Holds one int tag, written as four big-endian bytes.
 */
public final class IntTag implements Tag {
    public final int value;

    public IntTag(int value) { this.value = value; }

    /** valueOf */
    public static IntTag m_128679_(int value) { return new IntTag(value); }

    public byte typeId() { return TAG_INT; }
    public void write(DataOutput out) throws IOException { out.writeInt(value); }
    public boolean equals(Object o) { return o instanceof IntTag t && t.value == value; }
    public int hashCode() { return value; }
    public String toString() { return Integer.toString(value); }
}
