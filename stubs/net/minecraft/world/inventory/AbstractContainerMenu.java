// Stand-in for Minecraft 1.18.2 net.minecraft.world.inventory.AbstractContainerMenu: an open menu holding slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** slots, in menu index order. */
    public final List<Slot> f_38839_ = new ArrayList<>();
    /** The id the server gave this menu (plain name). */
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The menu's type (plain helper); null for the player's own inventory menu. */
    public MenuType<?> getType() { return menuType; }

    /** addSlot: gives the slot its menu index. */
    protected Slot m_38897_(Slot slot) {
        slot.index = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack (shift-click): nothing moves unless a menu says so. */
    public ItemStack m_7648_(Player player, int slotIndex) {
        return ItemStack.f_41583_;
    }
}
