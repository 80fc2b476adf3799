// Stand-in for Minecraft 1.18.2 net.minecraft.world.inventory.MenuConstructor: builds a menu for a container id.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    /** Builds the server-side menu (plain name). */
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
