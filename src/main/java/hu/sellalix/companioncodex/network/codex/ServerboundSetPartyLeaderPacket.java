package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client asks the server to set the current party leader to the specified
 * companion UUID. Idempotent; if the UUID is not in the current party, the
 * server silently ignores it.
 *
 * <p>Client → Server.
 */
public class ServerboundSetPartyLeaderPacket {

	public final UUID target;

	public ServerboundSetPartyLeaderPacket(UUID target) {
		this.target = target;
	}

	public static void encode(ServerboundSetPartyLeaderPacket p, FriendlyByteBuf buf) {
		buf.m_130077_(p.target);
	}

	public static ServerboundSetPartyLeaderPacket decode(FriendlyByteBuf buf) {
		return new ServerboundSetPartyLeaderPacket(buf.m_130259_());
	}

	/**
	 * Only the sender's own active storage is changed; a UUID not in that party leaves the party
	 * untouched.
	 */
	public static void handle(ServerboundSetPartyLeaderPacket msg,
	                          Supplier<NetworkEvent.Context> ctxSup) {
		NetworkEvent.Context ctx = ctxSup.get();
		ctx.setPacketHandled(true);
		ctx.enqueueWork(() -> {
			ServerPlayer player = ctx.getSender();
			if (player == null) return;
			PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
			// The overworld level is passed to the mutation whichever dimension the player is in.
			ServerLevel overworld = player.m_20194_().m_129783_();
			storage.mutateParty(overworld, party -> {
				if (party.contains(msg.target)) party.setLeader(msg.target);
			});
			// State is pushed even when nothing changed, so the client always re-syncs after a
			// request.
			CompanionCodexMenu.pushStateToClient(player);
		});
	}
}
