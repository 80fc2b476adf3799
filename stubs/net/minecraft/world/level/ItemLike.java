// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.ItemLike: anything that stands for an item (items and blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    /** The item this stands for (plain name). */
    Item asItem();
}
