// Stand-in for Minecraft 1.18.2 net.minecraft.world.inventory.Slot: one container slot shown in a menu at x,y.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** The container and its slot number (plain names). */
    public final Container container;
    private final int slot;
    /** Position inside the menu screen (plain names). */
    public final int x, y;
    /** Index in the menu's slot list, set when added (plain name). */
    public int index;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    /** getItem */
    public ItemStack m_7993_() { return container.m_8020_(slot); }

    /** hasItem */
    public boolean m_6657_() { return !m_7993_().m_41619_(); }

    /** getContainerSlot */
    public int m_150661_() { return slot; }

    /** Replaces the slot's stack (plain helper). */
    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        container.m_6596_();
    }
}
