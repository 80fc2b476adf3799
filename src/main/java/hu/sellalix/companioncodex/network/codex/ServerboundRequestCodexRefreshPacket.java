package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.companion.CodexSnackHealing;
import hu.sellalix.companioncodex.companion.block.CodexEditorAccess;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Pull model: the client sends its current checksum and flags; the server pushes a fresh codex
// state only when they differ from the server-side values.
public final class ServerboundRequestCodexRefreshPacket {
    public final long clientChecksum;
    /**
     * The client's last-seen "editor icon shown" flag, so the server can detect availability
     * flips that the content checksum doesn't capture.
     */
    public final boolean clientEditorAvailable;
    /** Client's last-seen "heal icon shown" flag - same role as clientEditorAvailable. */
    public final boolean clientHealAvailable;

    public ServerboundRequestCodexRefreshPacket(long clientChecksum, boolean clientEditorAvailable,
                                                boolean clientHealAvailable) {
        this.clientChecksum = clientChecksum;
        this.clientEditorAvailable = clientEditorAvailable;
        this.clientHealAvailable = clientHealAvailable;
    }

    public static void encode(ServerboundRequestCodexRefreshPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.clientChecksum);
        buf.writeBoolean(msg.clientEditorAvailable);
        buf.writeBoolean(msg.clientHealAvailable);
    }

    public static ServerboundRequestCodexRefreshPacket decode(FriendlyByteBuf buf) {
        // The checksum is always present. Each of the two trailing flags is optional.
        long c = buf.readLong();
        // Missing trailing bytes read as "false".
        boolean editor = buf.readableBytes() > 0 && buf.readBoolean();
        boolean heal = buf.readableBytes() > 0 && buf.readBoolean();
        return new ServerboundRequestCodexRefreshPacket(c, editor, heal);
    }

    public static void handle(ServerboundRequestCodexRefreshPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
            // With no active storage the server sends nothing back.
            if (storage == null) return;
            // Push a state refresh if the storage content or either availability flag changed.
            boolean editorAvailableNow = CodexEditorAccess.isAvailableFor(player);
            boolean healAvailableNow = CodexSnackHealing.isAvailableFor(player);
            boolean storageChanged = storage.contentChecksum() != msg.clientChecksum;
            boolean flagChanged = editorAvailableNow != msg.clientEditorAvailable
                    || healAvailableNow != msg.clientHealAvailable;
            // Only equality is compared. Any difference triggers one full push, and matching
            // values send nothing, so the client must update its checksum and flags from that
            // push.
            if (storageChanged || flagChanged) {
                CompanionCodexMenu.pushStateToClient(player);
            }
        });
    }
}
