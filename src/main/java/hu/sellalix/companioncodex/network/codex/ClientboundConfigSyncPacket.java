package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.client.screen.CompanionCodexScreen;
import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Pushes the server's {@link hu.sellalix.companioncodex.config.CodexConfig}
 * to a client. The payload is a JSON snapshot of the server's
 * currently-loaded config.
 */
public class ClientboundConfigSyncPacket {

    /**
     * The JSON length limit is 32767 on both ends. Encode and decode must use the same bound.
     */
    public final String json;

    public ClientboundConfigSyncPacket(String json) { this.json = json; }

    /** Build a sync packet from the current (server-side) config. */
    public static ClientboundConfigSyncPacket ofCurrent() {
        return new ClientboundConfigSyncPacket(CodexConfig.toSyncJson());
    }

    /** Send the current config snapshot to a single player. Server-only. */
    public static void sendTo(ServerPlayer player) {
        // The snapshot is taken at call time. A later config change needs another send.
        CompanionCodexNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), ofCurrent());
    }

    public static void encode(ClientboundConfigSyncPacket p, FriendlyByteBuf b) {
        b.m_130072_(p.json, 32767);
    }

    public static ClientboundConfigSyncPacket decode(FriendlyByteBuf b) {
        return new ClientboundConfigSyncPacket(b.m_130136_(32767));
    }

    public static void handle(ClientboundConfigSyncPacket p, Supplier<NetworkEvent.Context> ctxs) {
        var ctx = ctxs.get();
        ctx.setPacketHandled(true);
        // Applied on the client main thread, after the packet is marked handled.
        ctx.enqueueWork(() -> ClientDispatch.apply(p.json));
    }

    /** Splits the client-only body so the server JVM never resolves
     *  {@link Minecraft} or {@link CompanionCodexScreen}. */
    private static final class ClientDispatch {
        static void apply(String json) {
            CodexConfig.acceptSyncedConfig(json);
            // The open codex screen is notified only after the synced config has been applied.
            if (Minecraft.m_91087_().f_91080_ instanceof CompanionCodexScreen screen) {
                screen.onConfigSynced();
            }
        }
    }
}
