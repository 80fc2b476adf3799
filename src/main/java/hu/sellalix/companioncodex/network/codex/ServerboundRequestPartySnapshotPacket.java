/*
 * Handles one client request for another player's party and replies only to the requester with a
 * snapshot of that party. The wire form is the target UUID alone. handle defers its work to the
 * server's work queue. There it resolves the target and sends either an empty snapshot or one from
 * buildSnapshot. buildSnapshot matches each party member UUID to a stack in the target's active
 * storage and reads name and level through CompanionItem, with defaults when a read fails.
 */
package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PartyData;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.party.PartySizeProvider;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;

import iskallia.vault.item.CompanionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client → Server. Payload is just the target player's UUID; the server
 * resolves the target {@link net.minecraft.server.level.ServerPlayer}
 * from the server's player list and builds a {@link SharedPartySnapshot}
 * from the target's storage.
 *
 * <p>If the target isn't currently online, the server replies with an
 * empty snapshot.
 */
public final class ServerboundRequestPartySnapshotPacket {

	/**
	 * Echoed back in the reply, so the client can match the snapshot to the player it asked about.
	 */
	public final UUID target;

	public ServerboundRequestPartySnapshotPacket(UUID target) {
		this.target = target;
	}

	public static void encode(ServerboundRequestPartySnapshotPacket p, FriendlyByteBuf buf) {
		buf.m_130077_(p.target);
	}

	public static ServerboundRequestPartySnapshotPacket decode(FriendlyByteBuf buf) {
		return new ServerboundRequestPartySnapshotPacket(buf.m_130259_());
	}

	public static void handle(ServerboundRequestPartySnapshotPacket msg,
			Supplier<NetworkEvent.Context> ctxSup) {
		NetworkEvent.Context ctx = ctxSup.get();
		// Marked handled at once; the lookup and reply run later inside enqueueWork.
		ctx.setPacketHandled(true);
		ctx.enqueueWork(() -> {
			ServerPlayer requester = ctx.getSender();
			// Without a sending player there is no one to reply to, so nothing is sent.
			if (requester == null) return;
			ServerPlayer target = requester.m_20194_().m_6846_().m_11259_(msg.target);
			SharedPartySnapshot snap;
			if (target == null) {
				snap = SharedPartySnapshot.empty();
			} else {
				snap = buildSnapshot(target);
			}
			// The reply carries msg.target even for an empty snapshot, so an offline target still
			// gets an answer.
			CompanionCodexNetwork.CHANNEL.send(
					PacketDistributor.PLAYER.with(() -> requester),
					new ClientboundPartySnapshotPacket(msg.target, snap));
		});
	}

	private static SharedPartySnapshot buildSnapshot(ServerPlayer player) {
		PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
		Optional<PartyData> partyOpt = storage.getParty();
		// No party and an empty party both give empty(): max 0 and no members, the same reply as
		// an offline target.
		if (partyOpt.isEmpty() || partyOpt.get().isEmpty()) {
			return SharedPartySnapshot.empty();
		}

		PartyData party = partyOpt.get();

		// If two stacks share a UUID, the later one wins; stacks whose UUID read throws or returns
		// null are skipped.
		Map<UUID, ItemStack> byUuid = new HashMap<>();
		for (ItemStack stack : storage.snapshot()) {
			try {
				UUID uid = CompanionItem.getCompanionUUID(stack);
				if (uid == null) continue;
				byUuid.put(uid, stack);
			} catch (Throwable ignored) {}
		}

		// With no leader, uid.equals(null) is false, so no member is flagged.
		UUID leader = party.leader().orElse(null);
		List<UUID> members = party.members();
		List<SharedPartySnapshot.Member> entries = new ArrayList<>(members.size());
		for (UUID uid : members) {
			ItemStack stack = byUuid.get(uid);
			// A member with no matching stack gets "(missing)" and level 0, and memberFromStack
			// receives a null stack.
			boolean present = stack != null && !stack.m_41619_();
			String name = present ? readPetName(stack) : "(missing)";
			int level = present ? readLevel(stack) : 0;
			entries.add(SharedPartySnapshot.memberFromStack(name, level, uid.equals(leader), stack));
		}
		// The size limit is computed on its own and may differ from the member count.
		int max = PartySizeProvider.compute(player);
		return new SharedPartySnapshot(max, entries);
	}

	/**
	 * Falls back to the stack's own name text when getPetName throws or returns null or "".
	 */
	private static String readPetName(ItemStack stack) {
		if (stack == null || stack.m_41619_()) return "";
		try {
			String n = CompanionItem.getPetName(stack);
			if (n != null && !n.isEmpty()) return n;
		} catch (Throwable ignored) {}
		return stack.m_41786_().getString();
	}

	/**
	 * A failed level read counts as level 0 rather than aborting the snapshot.
	 */
	private static int readLevel(ItemStack stack) {
		if (stack == null || stack.m_41619_()) return 0;
		try {
			return CompanionItem.getCompanionLevel(stack);
		} catch (Throwable t) {
			return 0;
		}
	}
}
