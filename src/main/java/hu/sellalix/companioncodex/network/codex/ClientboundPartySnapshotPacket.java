/*
 * Delivers one owner's shared party snapshot from server to client. The owner id is written before
 * the snapshot's own encoding and read back in the same order. On arrival the pair is stored in
 * SharedPartyCache on the main thread.
 */
package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.client.SharedPartyCache;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S -> C: response to {@link ServerboundRequestPartySnapshotPacket}.
 * Carries the party snapshot of the given owner.
 */
public final class ClientboundPartySnapshotPacket {

    public final UUID owner;
    public final SharedPartySnapshot snapshot;

    public ClientboundPartySnapshotPacket(UUID owner, SharedPartySnapshot snapshot) {
        this.owner = owner;
        this.snapshot = snapshot;
    }

    public static void encode(ClientboundPartySnapshotPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.owner);
        // SharedPartySnapshot writes and reads its own fields, so the owner id must come first on
        // both sides.
        p.snapshot.encode(b);
    }

    public static ClientboundPartySnapshotPacket decode(FriendlyByteBuf b) {
        UUID o = b.m_130259_();
        SharedPartySnapshot s = SharedPartySnapshot.decode(b);
        return new ClientboundPartySnapshotPacket(o, s);
    }

    public static void handle(ClientboundPartySnapshotPacket p, Supplier<NetworkEvent.Context> ctxs) {
        NetworkEvent.Context ctx = ctxs.get();
        ctx.setPacketHandled(true);
        // The snapshot is stored under p.owner as received. The packet is marked handled before
        // this queued put runs.
        ctx.enqueueWork(() -> SharedPartyCache.put(p.owner, p.snapshot));
    }
}
