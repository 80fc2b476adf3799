// Stand-in for Minecraft 1.18.2 net.minecraft.world.Container: a numbered set of item slots (the player's inventory here).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** removeItem: splits up to count items off the slot. */
    ItemStack m_7407_(int slot, int count);

    /** removeItemNoUpdate: takes the whole slot. */
    ItemStack m_8016_(int slot);

    /** setChanged */
    void m_6596_();

    /** Puts a stack into a slot (plain helper). */
    void setItem(int slot, ItemStack stack);
}
