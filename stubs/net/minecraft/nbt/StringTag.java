// Stand-in for Minecraft 1.18.2 net.minecraft.nbt.StringTag: a string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    public final String value;

    /**
     * Minecraft keeps this private and rejects null; this stub does neither.
     */
    public StringTag(String value) { this.value = value; }

    /** valueOf */
    public static StringTag m_129297_(String value) { return new StringTag(value); }

    public byte typeId() { return TAG_STRING; }
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }
    public int hashCode() { return value.hashCode(); }
    public String toString() { return "\"" + value.replace("\"", "\\\"") + "\""; }
}
