// Stand-in for Minecraft 1.18.2 net.minecraft.nbt.Tag: one typed NBT value that can write itself.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0, TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10,
            TAG_INT_ARRAY = 11, TAG_ANY_NUMERIC = 99;

    /** NBT type id of this tag. */
    byte typeId();

    /** Writes the payload (no type id, no name) in NBT binary form. */
    void write(DataOutput out) throws IOException;
}
