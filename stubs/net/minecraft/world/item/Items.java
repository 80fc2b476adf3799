// Stand-in for Minecraft 1.18.2 net.minecraft.world.item.Items: the vanilla items the mod names.
package net.minecraft.world.item;

public class Items {
    /** AIR: the item of an empty stack. */
    public static final Item f_41852_ = new Item(new Item.Properties());
    /** A plain vanilla item (used by the mod only as some non-empty stack). */
    public static final Item f_41905_ = new Item(new Item.Properties());
}
