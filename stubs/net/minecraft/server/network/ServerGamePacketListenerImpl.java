// Stand-in for Minecraft 1.18.2 net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; sent vanilla packets are kept in a list.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** player */
    public final ServerPlayer player;
    /** Every vanilla packet sent to this player, in order (plain name). */
    public final List<Packet> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** send */
    public void m_141995_(Packet packet) {
        if (packet != null) sentPackets.add(packet);
    }
}
