/*
 * Declares the mod's main play channel and binds each codex and party packet class to a
 * discriminator, a direction and its codec and handler methods. The channel object is built when
 * the class first loads, but register must run before any of these packets is sent or received, so
 * that both sides map each id to the same class. Authorization is not decided here and is
 * forwarded to the separate handshake channel.
 */
package hu.sellalix.companioncodex.network;

import hu.sellalix.companioncodex.CompanionCodex;
import hu.sellalix.companioncodex.network.codex.ClientboundCodexStatePacket;
import hu.sellalix.companioncodex.network.codex.ClientboundConfigSyncPacket;
import hu.sellalix.companioncodex.network.codex.ClientboundPartySnapshotPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundActivatePartyTemporalPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundCodexActionPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundCyclePartySelectionPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundOpenCodexPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundRequestCodexRefreshPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundRequestPartySnapshotPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundSetPartyLeaderPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CompanionCodexNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both predicates return true, so a peer reporting any version is accepted, not only PROTOCOL
     * "1".
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(CompanionCodex.MOD_ID, "main"),
            () -> PROTOCOL,
            s -> true,
            s -> true
    );

    private CompanionCodexNetwork() {}

    /** Delegates to the result of the auth handshake. */
    public static boolean isAuthorized() {
        return CompanionAuthNetwork.isAuthorized();
    }

    /**
     * Discriminators 0 to 9 identify packets on the wire, so each number must stay unique and
     * bound to the same class on client and server. Renumbering one side alone makes packets
     * decode as the wrong type. Seven entries are PLAY_TO_SERVER requests, and three, ids 1, 6 and
     * 8, are PLAY_TO_CLIENT.
     */
    public static void register() {
        // === Codex / party packets ===
        CHANNEL.messageBuilder(ServerboundCodexActionPacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundCodexActionPacket::encode)
                .decoder(ServerboundCodexActionPacket::decode)
                .consumer(ServerboundCodexActionPacket::handle)
                .add();
        // Id 1 carries the full codex and party state, which the client stores in CodexClientCache
        // and pushes to an open codex screen.
        CHANNEL.messageBuilder(ClientboundCodexStatePacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundCodexStatePacket::encode)
                .decoder(ClientboundCodexStatePacket::decode)
                .consumer(ClientboundCodexStatePacket::handle)
                .add();
        // Each consumer is the packet's static handle method, so the logic for a request lives in
        // its own packet class, not in this registry.
        CHANNEL.messageBuilder(ServerboundActivatePartyTemporalPacket.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundActivatePartyTemporalPacket::encode)
                .decoder(ServerboundActivatePartyTemporalPacket::decode)
                .consumer(ServerboundActivatePartyTemporalPacket::handle)
                .add();
        CHANNEL.messageBuilder(ServerboundCyclePartySelectionPacket.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundCyclePartySelectionPacket::encode)
                .decoder(ServerboundCyclePartySelectionPacket::decode)
                .consumer(ServerboundCyclePartySelectionPacket::handle)
                .add();
        CHANNEL.messageBuilder(ServerboundSetPartyLeaderPacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundSetPartyLeaderPacket::encode)
                .decoder(ServerboundSetPartyLeaderPacket::decode)
                .consumer(ServerboundSetPartyLeaderPacket::handle)
                .add();
        CHANNEL.messageBuilder(ServerboundRequestPartySnapshotPacket.class, 5, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundRequestPartySnapshotPacket::encode)
                .decoder(ServerboundRequestPartySnapshotPacket::decode)
                .consumer(ServerboundRequestPartySnapshotPacket::handle)
                .add();
        // Id 6 answers the id 5 request with one owner's shared party snapshot.
        CHANNEL.messageBuilder(ClientboundPartySnapshotPacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundPartySnapshotPacket::encode)
                .decoder(ClientboundPartySnapshotPacket::decode)
                .consumer(ClientboundPartySnapshotPacket::handle)
                .add();
        CHANNEL.messageBuilder(ServerboundOpenCodexPacket.class, 7, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundOpenCodexPacket::encode)
                .decoder(ServerboundOpenCodexPacket::decode)
                .consumer(ServerboundOpenCodexPacket::handle)
                .add();
        // Id 8 is sent by ClientboundConfigSyncPacket.sendTo to one player and carries the config
        // as a JSON string.
        CHANNEL.messageBuilder(ClientboundConfigSyncPacket.class, 8, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundConfigSyncPacket::encode)
                .decoder(ClientboundConfigSyncPacket::decode)
                .consumer(ClientboundConfigSyncPacket::handle)
                .add();
        // A new packet type needs a discriminator not used above, such as 10, added in the same
        // way on both sides.
        CHANNEL.messageBuilder(ServerboundRequestCodexRefreshPacket.class, 9, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundRequestCodexRefreshPacket::encode)
                .decoder(ServerboundRequestCodexRefreshPacket::decode)
                .consumer(ServerboundRequestCodexRefreshPacket::handle)
                .add();
    }
}
