package hu.sellalix.companioncodex.companion.event;

import hu.sellalix.companioncodex.companion.block.CompanionCodexBlock;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.registry.ModItems;

import iskallia.vault.item.CompanionItem;
import iskallia.vault.world.data.ServerVaults;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Lets a player deposit a companion into the codex by sneak-right-clicking a codex block, and flags
 * when a player crafts a codex.
 *
 * <p>{@link #onRightClickBlock} only intercepts a sneak-right-click on a {@link CompanionCodexBlock}
 * outside a vault, with either a companion in hand or an empty hand and a companion worn in a Curios
 * slot. Anything else is left alone.</p>
 */
public final class CompanionCodexInteractionHandler {

	private CompanionCodexInteractionHandler() {
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		Player player = event.getPlayer();
		if (player == null || !player.m_6144_()) return;

		Level level = player.f_19853_;
		BlockPos pos = event.getPos();
		BlockState state = level.m_8055_(pos);
		if (!(state.m_60734_() instanceof CompanionCodexBlock)) return;

		// Not while inside a vault.
		if (player instanceof ServerPlayer sp && ServerVaults.get(sp.m_183503_()).isPresent()) return;

		// Two add modes (everything else is left untouched):
		//  - held companion + sneak-right-click the codex -> add that one
		//  - EMPTY hand + companion worn in a Curios slot -> add the worn one, and remove it from the slot
		ItemStack held = event.getItemStack();
		// A companion in hand takes priority; the worn slot is used only when the hand is empty.
		boolean handHasCompanion = !held.m_41619_() && held.m_41720_() instanceof CompanionItem;
		boolean useWorn = false;
		if (!handHasCompanion) {
			if (!held.m_41619_()) return;                                   // some other held item: let vaults/other mods handle it
			if (findWornCompanion(player).isEmpty()) return;                // empty hand but nothing worn
			useWorn = true;
		}

		// We own this interaction now.
		event.setCanceled(true);
		// Cancelling happens before the storage checks below. If there is no active storage or it
		// refuses manual deposits, the click is still consumed, silently.
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (level.f_46443_) return;

		if (!(player instanceof ServerPlayer serverPlayer)) return;
		PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(serverPlayer);
		if (storage == null || !storage.allowsManualDeposit()) return;

		if (useWorn) {
			// The worn companion is looked up again on the server player. If it has gone by now,
			// nothing is stored and no message is sent.
			Optional<SlotResult> wornOpt = findWornCompanion(serverPlayer);
			if (wornOpt.isEmpty()) return;
			SlotResult worn = wornOpt.get();
			// Only a single-count copy is offered to storage. The worn stack stays untouched
			// unless the add succeeds.
			ItemStack one = worn.stack().m_41777_();
			one.m_41764_(1);
			boolean ok = storage.addCompanion(serverPlayer.m_20194_().m_129783_(), one);
			if (ok) {
				// The slot is replaced only after a successful add, so a failed add leaves the
				// companion worn.
				clearCurioSlot(serverPlayer, worn);
				serverPlayer.m_6352_(new TextComponent("§aCompanion stored from your head slot into the codex."), serverPlayer.m_142081_());
			} else {
				serverPlayer.m_6352_(new TextComponent("§cCouldn't add that companion (codex full, retired, or not yours)."), serverPlayer.m_142081_());
			}
			return;
		}

		// A single-count copy is offered, so a stack of several companions deposits one per click.
		ItemStack one = held.m_41777_();
		one.m_41764_(1);
		boolean ok = storage.addCompanion(serverPlayer.m_20194_().m_129783_(), one);
		if (ok) {
			held.m_41774_(1); // success-only: a failed add must NOT consume the companion
			serverPlayer.m_6352_(new TextComponent("§aCompanion added to your codex."), serverPlayer.m_142081_());
		} else {
			serverPlayer.m_6352_(new TextComponent("§cCouldn't add that companion (codex full, retired, or not yours)."), serverPlayer.m_142081_());
		}
	}

	/** The first Companion Item found in any Curios slot, if any. */
	private static Optional<SlotResult> findWornCompanion(Player player) {
		// Any failure in the Curios lookup counts as nothing worn. With an empty hand the handler
		// then returns before cancelling, so the click goes on as normal.
		try {
			return CuriosApi.getCuriosHelper().findFirstCurio(player,
					st -> !st.m_41619_() && st.m_41720_() instanceof CompanionItem);
		} catch (Throwable ignored) {
			return Optional.empty();
		}
	}

	/** Empty the worn slot so the stored companion doesn't also stay equipped. */
	private static void clearCurioSlot(Player player, SlotResult worn) {
		try {
			// The slot is found by the identifier and index captured at lookup time. If the
			// handler or stacks handler is absent, nothing changes.
			CuriosApi.getCuriosHelper().getCuriosHandler(player).ifPresent(handler ->
					handler.getStacksHandler(worn.slotContext().identifier()).ifPresent(sh ->
							sh.getStacks().setStackInSlot(worn.slotContext().index(), ItemStack.f_41583_)));
		} catch (Throwable ignored) {
			// Curios absent -> nothing worn anyway.
		}
	}

	/** Flag that this player crafted a codex. */
	@SubscribeEvent
	public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
		// Only server-side crafting by a server player is recorded.
		if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) return;
		ItemStack result = event.getCrafting();
		if (result.m_41619_() || result.m_41720_() != ModItems.COMPANION_CODEX.get()) return;
		ServerLevel overworld = serverPlayer.m_20194_().m_129783_();
		CompanionStorageRegistry.getOrLoad(serverPlayer).markCraftedCodex(overworld);
	}
}
