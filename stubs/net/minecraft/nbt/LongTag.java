// Stand-in for Minecraft 1.18.2 net.minecraft.nbt.LongTag: a long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag implements Tag {
    public final long value;

    /**
     * Public here, while the real class hides its constructor behind valueOf.
     */
    public LongTag(long value) { this.value = value; }

    public byte typeId() { return TAG_LONG; }
    public void write(DataOutput out) throws IOException { out.writeLong(value); }
    public boolean equals(Object o) { return o instanceof LongTag t && t.value == value; }
    public int hashCode() { return Long.hashCode(value); }
    public String toString() { return value + "L"; }
}
