// Stand-in for Minecraft 1.18.2 net.minecraft.commands.CommandSourceStack: who runs a command (a player or the console), its permission level and its feedback.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    /** Messages sent to a console source (no player), in order (plain helper). */
    public final List<Component> consoleOutput = new ArrayList<>();

    /** A source for player (null for the console) with the given permission level (plain constructor). */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** The player running the command, or null for the console (plain helper). */
    public ServerPlayer getPlayer() { return player; }

    /** sendSuccess: the feedback goes to the player's chat, or to the console output. */
    public void m_81354_(Component message, boolean allowLogging) { send(message); }

    /** sendFailure: the message in red, to the player's chat or the console output (plain helper). */
    public void sendFailure(Component message) {
        send(new TextComponent("").m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    private void send(Component message) {
        if (player != null) {
            player.m_6352_(message, new UUID(0L, 0L));
        } else {
            consoleOutput.add(message);
            System.out.println("[console] " + message.getString());
        }
    }
}
