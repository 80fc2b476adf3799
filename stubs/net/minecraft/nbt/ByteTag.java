// Stand-in for Minecraft 1.18.2 net.minecraft.nbt.ByteTag: a byte value (booleans are stored this way).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag implements Tag {
    public final byte value;

    public ByteTag(byte value) { this.value = value; }

    public byte typeId() { return TAG_BYTE; }
    public void write(DataOutput out) throws IOException { out.writeByte(value); }
    public boolean equals(Object o) { return o instanceof ByteTag t && t.value == value; }
    public int hashCode() { return value; }
    public String toString() { return value + "b"; }
}
