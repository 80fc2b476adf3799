// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.screens.MenuScreens: screen factories by menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U m_96214_(T menu, Inventory inventory, Component title);
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /**
     * Host helper: builds the screen registered for the menu's type over the given (client-side) menu and
     * opens it on the client. Returns the screen, or null when no screen is registered for the type.
     */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen open(M menu, Component title) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(menu.getType());
        if (factory == null) return null;
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = factory.m_96214_(menu, mc.f_91074_.m_150109_(), title);
        mc.m_91152_(screen);
        return screen;
    }
}
