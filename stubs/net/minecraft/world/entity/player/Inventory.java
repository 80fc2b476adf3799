// Stand-in for Minecraft 1.18.2 net.minecraft.world.entity.player.Inventory: a player's 36 slots (0-8 hotbar, 9-35 backpack).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /** player */
    public final Player f_35978_;
    /** The 36 main slots (plain name). */
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    /** The selected hotbar slot, 0-8 (plain name). */
    public int selected;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public int m_6643_() { return items.size(); }

    public ItemStack m_8020_(int slot) { return items.get(slot); }

    public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = items.get(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.split(count);
        if (stack.m_41619_()) items.set(slot, ItemStack.f_41583_);
        return taken;
    }

    public ItemStack m_8016_(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.f_41583_);
        return stack;
    }

    public void m_6596_() {
    }

    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    /** save: each stack that is not empty, with its "Slot". */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Slot", i);
            list.add(items.get(i).m_41739_(tag));
        }
        return list;
    }

    /** load: empties every slot, then puts each saved stack back into its "Slot". */
    public void m_36035_(ListTag list) {
        Collections.fill(items, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128451_("Slot");
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.m_41712_(tag));
        }
    }

    /** The stack in the selected hotbar slot, i.e. the main hand (plain helper). */
    public ItemStack getSelected() { return items.get(selected); }

    /**
     * add: merges into stacks of the same item and tag, then fills empty slots. The added items
     * leave the given stack; true only when all of it fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < items.size() && !stack.m_41619_(); i++) {
            ItemStack here = items.get(i);
            if (!here.m_41619_() && ItemStack.isSameItemSameTags(here, stack)) {
                int move = Math.min(stack.m_41613_(), here.getMaxStackSize() - here.m_41613_());
                if (move > 0) {
                    here.grow(move);
                    stack.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.m_41619_(); i++) {
            if (items.get(i).m_41619_()) items.set(i, stack.split(stack.getMaxStackSize()));
        }
        return stack.m_41619_();
    }
}
