// Stand-in for Minecraft 1.18.2 net.minecraft.world.inventory.InventoryMenu: the player's own menu, open when no other is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(null, 0);
    }

    public boolean m_6875_(Player player) { return true; }
}
