package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.companion.block.CompanionCodexBlockEntity;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client request to open the floating codex menu.
public class ServerboundOpenCodexPacket {

    /**
     * This packet has no payload, so encode and decode write and read nothing.
     */
    public static void encode(ServerboundOpenCodexPacket msg, FriendlyByteBuf buf) {}

    public static ServerboundOpenCodexPacket decode(FriendlyByteBuf buf) {
        return new ServerboundOpenCodexPacket();
    }

    public static void handle(ServerboundOpenCodexPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
            // A storage that allows manual deposit only opens the floating codex once a
            // Codex has been crafted; anything else is refused with a chat hint.
            if (storage == null || (storage.allowsManualDeposit() && !storage.hasCraftedCodex())) {
                player.m_5661_(new TextComponent(
                        "§cCraft a Companion Codex block first."), true);
                return;
            }
            CompanionCodexBlockEntity.openFloatingMenuFor(player);
        });
    }
}
