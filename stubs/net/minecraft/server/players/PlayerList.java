// Stand-in for Minecraft 1.18.2 net.minecraft.server.players.PlayerList: the server's online players.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** getPlayer(uuid): the online player, or null. */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_142081_().equals(uuid)) return p;
        return null;
    }

    /** getPlayers: a snapshot of the online players. */
    public List<ServerPlayer> m_11314_() { return new ArrayList<>(players); }

    /** Adds an online player (plain helper; MinecraftServer.logIn uses it). */
    public void add(ServerPlayer player) { players.add(player); }

    /** Removes an online player (plain helper; MinecraftServer.logOut uses it). */
    public void remove(ServerPlayer player) { players.remove(player); }
}
