/*
 * Serverboundpacket handling that lets a player fire a party companion's temporal from inside a
 * vault. encode and decode carry an optional override target, and handle runs the rest on the
 * server thread. There, the request passes a chain of gates: sender, crest, a non-empty party, a
 * bound vault, the player's current vault matching it, the companion's presence, hearts and rest
 * cooldown, and per-vault usage. Slot 0 goes to the main activation and higher slots go to an
 * extra activation. A successful activation writes the changed companion stack back through
 * PlayerCompanionStorage and pushes the codex state to the client.
 */
package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PartyData;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.event.CompanionTemporalActivator;
import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.core.vault.Vault;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.world.data.ServerVaults;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Activates the main temporal, or one of the extra temporals, for a party member while the player is inside the bound Vault. Two modes:
//   (a) Empty payload or no target -> use the persisted selection (PartyData.selectedTemporal + selectedSlot).
//   (b) targetCompanion + targetSlot -> one-shot override of the persisted selection.
public class ServerboundActivatePartyTemporalPacket {

    private static final Logger LOGGER = LogManager.getLogger("CompanionCodex/Codex/Temporal");

    public final UUID targetCompanion; // null -> use persisted selection
    public final int targetSlot;

    /**
     * With no target, the handler falls back to the party's persisted selection.
     */
    public ServerboundActivatePartyTemporalPacket() { this(null, 0); }
    public ServerboundActivatePartyTemporalPacket(UUID target, int targetSlot) {
        this.targetCompanion = target;
        // Negative slots are clamped, so a request for slot -3 becomes slot 0, the main temporal.
        this.targetSlot = Math.max(0, targetSlot);
    }

    public static void encode(ServerboundActivatePartyTemporalPacket msg, FriendlyByteBuf buf) {
        // Layout: hasOverride(boolean) [uuid] slot(varint).
        buf.writeBoolean(msg.targetCompanion != null);
        // The UUID is written only when the flag is true, which matches the order decode reads in.
        if (msg.targetCompanion != null) buf.m_130077_(msg.targetCompanion);
        // The slot is always written, even without an override, so decode finds it after the flag.
        buf.m_130130_(msg.targetSlot);
    }

    public static ServerboundActivatePartyTemporalPacket decode(FriendlyByteBuf buf) {
        // A packet with no bytes at all decodes to the no-target default.
        if (buf.readableBytes() <= 0) return new ServerboundActivatePartyTemporalPacket(); // empty payload
        UUID id = null;
        if (buf.readBoolean()) id = buf.m_130259_();
        // A payload that ends before the slot decodes with slot 0.
        int slot = buf.readableBytes() > 0 ? buf.m_130242_() : 0;
        return new ServerboundActivatePartyTemporalPacket(id, slot);
    }

    /** Friendly remaining-time string: "2h 5m", "8m 30s", or "45s". */
    private static String formatRest(long seconds) {
        // For 7530 seconds, h=2, m=5 and s=30, giving "2h 5m" with the seconds dropped. For 510
        // seconds the result is "8m 30s".
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    public static void handle(ServerboundActivatePartyTemporalPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The packet is marked handled at once, and the work is queued to run on the main server
        // thread, where player, storage and vault state are touched.
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Without a valid crest the request is dropped with no chat feedback.
            if (!CompanionCrestItem.hasValidCrest(player)) return;

            PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
            Optional<PartyData> partyOpt = storage.getParty();
            // A missing party and an empty party get the same message.
            if (partyOpt.isEmpty() || partyOpt.get().isEmpty()) {
                player.m_6352_(new TextComponent("§7No party assembled."), player.m_142081_());
                return;
            }
            PartyData party = partyOpt.get();
            Optional<UUID> boundOpt = party.boundVaultId();
            if (boundOpt.isEmpty()) {
                player.m_6352_(new TextComponent("§7Party is not in a vault."), player.m_142081_());
                return;
            }
            // Resolve the player's current vault.
            Vault vault = resolvePlayerVault(player);
            if (vault == null) {
                player.m_6352_(new TextComponent("§7You're not inside a vault."), player.m_142081_());
                return;
            }
            UUID vaultId = vault.get(Vault.ID);
            if (!boundOpt.get().equals(vaultId)) {
                // A mismatch with the bound vault returns silently, unlike the other gates, which
                // explain themselves in chat.
                return; // not the bound vault
            }

            // Pick target: a valid override beats the persisted selection.
            UUID selectedUUID; int requestedSlot;
            // An override naming a companion outside the party is ignored entirely, and its slot
            // is discarded along with it.
            if (msg.targetCompanion != null && party.contains(msg.targetCompanion)) {
                selectedUUID = msg.targetCompanion;
                requestedSlot = msg.targetSlot;
            } else {
                Optional<UUID> target = party.selectedTemporal();
                if (target.isEmpty()) {
                    player.m_6352_(new TextComponent("§7No temporal selected."), player.m_142081_());
                    return;
                }
                selectedUUID = target.get();
                requestedSlot = party.selectedSlot();
            }

            Optional<ItemStack> stackOpt = storage.findByCompanionUUID(selectedUUID);
            if (stackOpt.isEmpty()) {
                player.m_6352_(new TextComponent("§7Selected companion not found in codex."), player.m_142081_());
                return;
            }
            ItemStack stack = stackOpt.get();
            // Zero or fewer hearts counts as retired.
            if (CompanionItem.getCompanionHearts(stack) <= 0) {
                player.m_6352_(new TextComponent("§7Selected companion is retired."), player.m_142081_());
                return;
            }

            // Refuse while this companion's rest cooldown hasn't expired.
            long cooldownExpiry = stack.m_41784_().m_128454_("cooldownExpiry");
            // The stored expiry is compared against wall-clock milliseconds, so it has to be an
            // epoch-millisecond timestamp.
            if (cooldownExpiry > System.currentTimeMillis()) {
                // The floor of 1 keeps a sub-second remainder from showing as "0s". For example,
                // 400 ms left divides to 0 and is shown as "1s".
                long rem = Math.max(1, (cooldownExpiry - System.currentTimeMillis()) / 1000L);
                player.m_6352_(new TextComponent("§7That companion is still resting (" + formatRest(rem) + " left)."),
                        player.m_142081_());
                return;
            }

            // Slot 0 = main temporal; slots above 0 are extra temporals.
            int slot = requestedSlot;

            // Whether the selected companion is the party leader; passed to both activation paths.
            boolean isLeader = party.leader().filter(uuid -> uuid.equals(selectedUUID)).isPresent();

            // Storage writes go through the overworld level even while the player stands in a
            // vault level.
            ServerLevel overworld = player.m_20194_().m_129783_();

            // Using <= rather than == lets a negative persisted selectedSlot also route to the
            // main temporal, since only the packet's slot is clamped.
            if (slot <= 0) {
                // Main temporal - one-per-vault gate on the companion.
                if (CompanionItem.hasUsedTemporalIn(stack, vaultId)) {
                    player.m_6352_(new TextComponent("§7Already used this temporal in this vault."), player.m_142081_());
                    return;
                }
                try {
                    // The stack is persisted and pushed only if activateMain returns normally. On
                    // any throwable, only a warning is logged and the player sees no message.
                    CompanionTemporalActivator.activateMain(player, stack, vault, isLeader);
                    // Persist the updated stack and refresh the client.
                    storage.updateCompanion(overworld, stack);
                    CompanionCodexMenu.pushStateToClient(player);
                } catch (Throwable t) {
                    LOGGER.warn("Party temporal activation failed for {}: {}", player.m_142081_(), t.getMessage());
                }
                return;
            }

            // Extra temporal: slot N maps to extra index N - 1.
            int extraIdx = slot - 1;
            // Slot 3, for example, checks and activates extra index 2.
            if (CodexExtraTemporals.hasExtraUsed(stack, vaultId, extraIdx)) {
                player.m_6352_(new TextComponent("§7Already used this temporal in this vault."), player.m_142081_());
                return;
            }
            try {
                ResourceLocation temporal = CompanionTemporalActivator.activateOneExtra(player, stack, vault, extraIdx, isLeader);
                // A null result means nothing was activated, so no usage mark is stored and the
                // player may try again.
                if (temporal != null) {
                    // The usage mark is set on the stack before updateCompanion so that the
                    // persisted copy includes it.
                    CodexExtraTemporals.markExtraUsed(stack, vaultId, extraIdx);
                    storage.updateCompanion(overworld, stack);
                    CompanionCodexMenu.pushStateToClient(player);
                } else {
                    player.m_6352_(new TextComponent("§7That temporal is unavailable."), player.m_142081_());
                }
            } catch (Throwable t) {
                LOGGER.warn("Party extra-temporal activation failed for {}: {}", player.m_142081_(), t.getMessage());
            }
        });
    }

    private static Vault resolvePlayerVault(ServerPlayer player) {
        // Any exception during the lookup yields null, which the handler reports as "not inside a
        // vault".
        try {
            // Vault of the player's current level, or null.
            return ServerVaults.get(player.m_183503_()).orElse(null);
        } catch (Throwable t) { return null; }
    }
}
