// Stand-in for Minecraft 1.18.2 net.minecraft.server.level.ServerPlayer: a player on the server, with its connection and menus.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    /** connection */
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** getLevel */
    public ServerLevel m_183503_() { return (ServerLevel) f_19853_; }

    /** hasDisconnected */
    public boolean m_9232_() { return disconnected; }

    /** Marks the player gone (plain helper; MinecraftServer.logOut uses it). */
    public void setDisconnected() { disconnected = true; }

    /**
     * Opens a menu (plain helper): closes the open one first, then builds the new one with the
     * next container id (1-100) and makes it the open menu. Returns it, or null if none was made.
     */
    public AbstractContainerMenu openMenu(MenuProvider provider) {
        if (f_36096_ != f_36095_) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, m_150109_(), this);
        if (menu != null) f_36096_ = menu;
        return menu;
    }

    /** tick: an open menu that is no longer valid for this player (stillValid) is closed. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) closeContainer();
    }

    /**
     * Closes the open menu (plain helper): Forge's PlayerContainerEvent.Close, then back to the inventory
     * menu. If the local client plays as this player, its screen over that menu closes too, as the
     * close-container packet does.
     */
    public void closeContainer() {
        if (f_36096_ == f_36095_) return;
        AbstractContainerMenu closed = f_36096_;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, closed));
        f_36096_ = f_36095_;
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ == this && mc.f_91080_ instanceof AbstractContainerScreen<?> screen
                && screen.m_6262_().containerId == closed.containerId) mc.m_91152_(null);
    }
}
