// Stand-in for Minecraft 1.18.2 net.minecraft.nbt.ListTag: a list of tags that all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte elementType = TAG_END;

    public ListTag() {}

    /** Type id of the elements (TAG_END while empty). */
    public byte elementType() { return items.isEmpty() ? TAG_END : elementType; }

    public byte typeId() { return TAG_LIST; }

    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(items.size());
        for (Tag t : items) t.write(out);
    }

    private void accept(Tag tag) {
        if (tag == null) throw new NullPointerException("null tag in ListTag");
        if (!items.isEmpty() && tag.typeId() != elementType)
            throw new UnsupportedOperationException("ListTag of type " + elementType + " can't hold type " + tag.typeId());
        elementType = tag.typeId();
    }

    public Tag get(int i) { return items.get(i); }
    public int size() { return items.size(); }
    public Tag set(int i, Tag tag) { accept(tag); return items.set(i, tag); }
    public void add(int i, Tag tag) { accept(tag); items.add(i, tag); }
    public Tag remove(int i) { return items.remove(i); }

    /** getCompound(int): the compound at i, or a new empty one. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getInt(int): the int at i, or 0. */
    public int m_128763_(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof IntTag t ? t.value : 0;
    }

    /** getString(int): the string at i, or "". */
    public String m_128778_(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof StringTag t ? t.value : "";
    }

    public boolean equals(Object o) { return o instanceof ListTag l && l.items.equals(items); }
    public int hashCode() { return items.hashCode(); }
    public String toString() { return items.toString(); }
}
