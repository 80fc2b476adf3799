// Stand-in for Minecraft 1.18.2 net.minecraft.world.MenuProvider: names a menu and builds it for a player.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** The menu's title (plain name). */
    Component getDisplayName();
}
