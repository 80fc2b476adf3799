// Stand-in for Forge 1.18.2 net.minecraftforge.network.NetworkHooks: opens a menu on the server and its screen on this JVM's client.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class NetworkHooks {
    private NetworkHooks() {}

    /**
     * The server menu becomes the player's open menu. If the local client plays as this player, the
     * menu type's factory builds the client menu from a copy of the extra data, and the screen
     * registered for that type opens over it; the server menu stays the player's open menu.
     */
    public static void openGui(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        AbstractContainerMenu menu = player.openMenu(provider);
        if (menu == null) return;
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ != player || menu.getType() == null) return;
        AbstractContainerMenu clientMenu = createClientMenu(menu.getType(), menu.containerId, player.m_150109_(),
                new FriendlyByteBuf(extraData.toByteArray()));
        MenuScreens.open(clientMenu, provider.getDisplayName());
    }

    private static <T extends AbstractContainerMenu> T createClientMenu(MenuType<T> type, int containerId,
                                                                        Inventory inv, FriendlyByteBuf data) {
        if (type.getSupplier() instanceof IContainerFactory<T> factory) return factory.create(containerId, inv, data);
        return type.create(containerId, inv);
    }
}
