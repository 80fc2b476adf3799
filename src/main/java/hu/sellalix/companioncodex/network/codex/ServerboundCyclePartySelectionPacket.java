package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.item.CompanionCrestItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to step the party selection one position forward or
 * backward. Each party member spans one slot plus one per extra temporal
 * carried by its stored item.
 */
public class ServerboundCyclePartySelectionPacket {

    public enum Direction {FORWARD, BACKWARD}

    public final Direction direction;

    public ServerboundCyclePartySelectionPacket(Direction direction) {
        this.direction = direction;
    }

    public static void encode(ServerboundCyclePartySelectionPacket packet, FriendlyByteBuf buf) {
        // This must write exactly what decode reads back, as the same Direction type.
        buf.m_130068_(packet.direction);
    }

    public static ServerboundCyclePartySelectionPacket decode(FriendlyByteBuf buf) {
        return new ServerboundCyclePartySelectionPacket(buf.m_130066_(Direction.class));
    }

    public static void handle(ServerboundCyclePartySelectionPacket packet,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        // The packet is marked handled right away; the queued work runs later on the server
        // thread, where the checks below happen.
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // A player without a valid crest gets no change and no state push.
            if (!CompanionCrestItem.hasValidCrest(player)) return;

            PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
            ServerLevel overworld = player.m_20194_().m_129783_();

            // Slot count per party member: the base slot plus one per extra
            // temporal on the member's stored item. Members whose item can't
            // be read count as a single slot.
            Map<UUID, Integer> slotCounts = new HashMap<>();
            // With no party present the map stays empty, but the cycle is still requested through
            // mutateParty below.
            storage.getParty().ifPresent(party -> {
                for (UUID member : party.members()) {
                    int slots = 1;
                    try {
                        Optional<ItemStack> st = storage.findByCompanionUUID(member);
                        if (st.isPresent()) {
                            // For example, an item carrying 2 extra temporals gives this member 3
                            // slots.
                            slots = 1 + CodexExtraTemporals.count(st.get());
                        }
                    } catch (Throwable ignored) {
                    }
                    // Every member gets an entry, so the cycle methods see a count for each of
                    // them.
                    slotCounts.put(member, slots);
                }
            });

            boolean mutated;
            if (packet.direction == Direction.FORWARD) {
                mutated = storage.mutateParty(overworld,
                        party -> party.cycleSelectionForward(slotCounts));
            } else {
                mutated = storage.mutateParty(overworld,
                        party -> party.cycleSelectionBackward(slotCounts));
            }
            // Nothing is sent to the client when mutateParty reports no change.
            if (!mutated) return;

            // Push the updated state so the client UI reflects the new selection.
            CompanionCodexMenu.pushStateToClient(player);
        });
    }
}
