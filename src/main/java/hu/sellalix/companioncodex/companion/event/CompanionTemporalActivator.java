package hu.sellalix.companioncodex.companion.event;

import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.config.CodexConfig;

import iskallia.vault.core.random.JavaRandom;
import iskallia.vault.core.vault.Vault;
import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.core.vault.modifier.spi.ModifierContext;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;
import iskallia.vault.core.vault.player.Runner;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.gear.TemporalShardItem;
import iskallia.vault.skill.base.Skill;
import iskallia.vault.skill.prestige.CommanderPrestigePower;
import iskallia.vault.skill.prestige.helper.PrestigeHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activates a companion's temporal modifiers in a vault, computing each activation's duration from
 * the leader flag and the non-leader cap.
 *
 * <p>The entry points are {@link #activateMain} and {@link #activateOneExtra};
 * {@link #computeActivationTicks} is pure.</p>
 *
 * <h3>Capping scope</h3>
 * <ul>
 *   <li>leader: first activation at full duration, then {@link #capTicks}, cap/2, cap/4, ...</li>
 *   <li>non-leader: {@link #capTicks}, then cap/2, cap/4, ... (exponential halving)</li>
 * </ul>
 * <p>An activation never runs shorter than {@link #MIN_HALVED_TICKS} (60s) and never longer than
 * the companion's full duration.</p>
 */
public final class CompanionTemporalActivator {

	private static final Logger LOGGER = LogManager.getLogger("CompanionCodex/Temporal");

	/**
	 * Minimum ticks for any activation, so the halving can't shrink a temporal into uselessness.
	 * Itself clipped to the companion's full duration.
	 */
	private static final int MIN_HALVED_TICKS = 1200;

	public static final String NBT_EFFECTIVE_TEMPORAL = "CodexEffTemporalTicks";

	private CompanionTemporalActivator() {
	}

	/**
	 * The non-leader duration cap, in ticks, read from config on every call.
	 *
	 * <p>The config stores it in seconds.</p>
	 */
	private static int capTicks() {
		// Negative config values count as 0. With a cap of 0, non-leaders fall back to the floor,
		// min(1200, full). For example, 300 seconds gives 6000 ticks.
		int capSeconds = Math.max(0, CodexConfig.get().codex.nonLeaderTemporalCapSeconds);
		// Clamp before converting so an absurd value can't overflow the int tick math.
		return (int) Math.min(Integer.MAX_VALUE, (long) capSeconds * 20L);
	}

	/**
	 * How many of this companion's temporals were already used in the given vault: the stock
	 * per-vault temporal flag plus the used extras. A null vault id counts as 0.
	 */
	public static int companionActivationsUsed(ItemStack stack, UUID vaultId) {
		// A null vault id counts as 0 uses, so effectiveTemporalTicks previews a first activation.
		if (vaultId == null) return 0;
		int used = 0;
		try {
			// The stock per-vault flag adds at most one use.
			if (CompanionItem.hasUsedTemporalIn(stack, vaultId)) used++;
		} catch (Throwable ignored) {
			// A failing check contributes 0.
		}
		used += CodexExtraTemporals.countUsedExtras(stack, vaultId);
		return used;
	}

	/**
	 * Effective duration in ticks for one companion activation. Pure function.
	 *
	 * @param full         the companion's full temporal duration, in ticks
	 * @param capTicks     the shared non-leader cap, in ticks
	 * @param isLeader     whether this companion is the leader
	 * @param alreadyFired how many of THIS companion's temporals were already used in the current
	 *                     vault — the call-order index that makes each successive activation more capped
	 * @return the ticks to apply, never negative
	 */
	public static int computeActivationTicks(int full, int capTicks, boolean isLeader, int alreadyFired) {
		full = Math.max(0, full);
		// The index is 1-based, and a negative alreadyFired is treated as 0.
		int index = Math.max(0, alreadyFired) + 1;

		// Example with full 4800 and cap 6000 for a non-leader: the 1st run gets 4800, the 3rd
		// 1500, and the 4th 750, which is raised to 1200. With full 600, every activation is
		// exactly 600.
		int raw;
		if (isLeader) {
			if (index <= 1) {
				raw = full;                                   // first leader activation = 100%
			} else {
				// Leader with cap 6000: 1st full, 2nd 6000, 3rd 3000, 4th 1500.
				raw = shr(capTicks, index - 2);               // 2nd = cap, 3rd = cap/2 ...
			}
		} else {
			raw = shr(capTicks, index - 1);                   // 1st = cap, 2nd = cap/2 ...
		}

		// Never longer than the full temporal, and never below MIN_HALVED_TICKS (itself clipped to
		// the full duration).
		return Math.max(0, Math.max(Math.min(raw, full), Math.min(MIN_HALVED_TICKS, full)));
	}

	private static int shr(int v, int shift) {
		if (shift <= 0) return v;
		// Shifts of 31 or more return 0 directly, because Java masks an int shift count to 5 bits
		// and v >> 32 would return v unchanged.
		if (shift >= 31) return 0;
		return v >> shift;
	}

	// ------------------------------------------------------------------ activation

	/**
	 * Activate ONE extra temporal (by its index into {@link CodexExtraTemporals#read}), under the
	 * same capping as {@link #activateMain}.
	 *
	 * @return the applied id, or {@code null} if the extra could not be applied (bad index, or an
	 *         apply failure)
	 */
	public static ResourceLocation activateOneExtra(ServerPlayer player, ItemStack stack, Vault vault, int extraIndex, boolean isLeader) {
		try {
			List<ResourceLocation> extras = CodexExtraTemporals.read(stack);
			if (extraIndex < 0 || extraIndex >= extras.size()) return null;
			ResourceLocation id = extras.get(extraIndex);
			UUID vaultId = vault.get(Vault.ID);
			// Nothing here marks the extra as used. alreadyFired only grows for later calls if
			// that use is recorded elsewhere.
			int alreadyFired = companionActivationsUsed(stack, vaultId);
			return applyTemporal(player, stack, vault, id, isLeader, alreadyFired) ? id : null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Activate the companion's MAIN temporal, rolling a random one first if it has none, and mark
	 * it used in this vault once applied. Companions with no hearts left are skipped.
	 */
	public static void activateMain(ServerPlayer player, ItemStack stack, Vault vault, boolean isLeader) {
		// This returns before any temporal is rolled, so a companion with no hearts never gets one
		// assigned here.
		if (CompanionItem.getCompanionHearts(stack) <= 0) return; // dead companion = no buffs

		Optional<ResourceLocation> temporalModOpt = CompanionItem.getTemporalModifier(stack);
		if (temporalModOpt.isEmpty()) {
			// The rolled temporal is written to the stack before applying, so it stays on the item
			// even if the apply fails.
			var newTemporal = CompanionItem.getRandomTemporalModifier();
			CompanionItem.setTemporalModifier(stack, newTemporal.getId());
			temporalModOpt = Optional.of(newTemporal.getId());
		}

		UUID vaultId = vault.get(Vault.ID);
		// The count is read before marking, so this activation's own use only shortens later ones.
		int alreadyFired = companionActivationsUsed(stack, vaultId);
		if (applyTemporal(player, stack, vault, temporalModOpt.get(), isLeader, alreadyFired)) {
			// The vault is marked only on success, so a failed apply does not shorten the next
			// attempt.
			CompanionItem.markTemporalUsed(stack, vaultId);
		}
	}

	/**
	 * The effective ticks the main temporal would run on its next activation, or 0 if the companion
	 * has no temporal. Pure read using the same duration math as {@link #applyTemporal}.
	 *
	 * @return final ticks, never negative
	 */
	public static int effectiveTemporalTicks(ServerPlayer player, ItemStack stack, boolean isLeader, UUID vaultId) {
		if (CompanionItem.getTemporalModifier(stack).isEmpty()) return 0;
		int full = durationWithPrestige(player, stack);
		int alreadyFired = companionActivationsUsed(stack, vaultId);
		return Math.max(0, computeActivationTicks(full, capTicks(), isLeader, alreadyFired));
	}

	/**
	 * The companion's duration after the unlocked Commander prestige duration multipliers — shared by
	 * the real activation ({@link #applyTemporal}) and {@link #effectiveTemporalTicks}.
	 */
	private static int durationWithPrestige(ServerPlayer player, ItemStack stack) {
		int duration = CompanionItem.getTemporalDuration(stack);
		for (CommanderPrestigePower power : PrestigeHelper.getPrestige(player).getAll(CommanderPrestigePower.class, Skill::isUnlocked)) {
			// Multipliers compound and round after each step: 1200 × 1.5 = 1800, then × 1.2 =
			// 2160.
			duration = Math.round(duration * power.getDurationMultiplier());
		}
		return duration;
	}

	/**
	 * Attach a single temporal modifier to the vault with capping and announce it to the vault's
	 * runners. Shared by {@link #activateMain} and {@link #activateOneExtra}.
	 *
	 * <p>The item's duration is first scaled by the Commander duration multipliers, THEN
	 * computeActivationTicks applies the cap on top.</p>
	 *
	 * @return {@code true} if the modifier was actually added (caller may then mark it used); {@code false} if unregistered or threw
	 */
	private static boolean applyTemporal(ServerPlayer player, ItemStack stack, Vault vault, ResourceLocation modifierId, boolean isLeader, int alreadyFired) {
		try {
			if (modifierId == null) return false;
			VaultModifier<?> vaultModifier = VaultModifierRegistry.get(modifierId);
			if (vaultModifier == null) {
				LOGGER.warn("Temporal modifier {} not registered; skipped", modifierId);
				return false;
			}

			// Prestige-scaled duration, THEN the cap on top.
			int full = durationWithPrestige(player, stack);
			int ticks = computeActivationTicks(full, capTicks(), isLeader, alreadyFired);
			boolean reduced = ticks < full;

			vault.get(Vault.MODIFIERS).addModifier(vaultModifier, 1, true, JavaRandom.ofNanoTime(), context -> {
				// A zero duration leaves TICKS_LEFT unset rather than writing 0.
				if (ticks > 0) {
					context.set(ModifierContext.TICKS_LEFT, ticks);
				}
			});

			// Chat line: "<player>'s Companion added <modifier> for <duration>".
			MutableComponent text = new TextComponent("")
					.m_7220_(player.m_5446_())
					.m_7220_(new TextComponent("'s Companion added ").m_130940_(ChatFormatting.GRAY))
					.m_7220_(vaultModifier.getChatDisplayNameComponent(1))
					.m_7220_(new TextComponent(" for ").m_130940_(ChatFormatting.GRAY))
					.m_7220_(new TextComponent(TemporalShardItem.formatTime(ticks / 20)));
			// The time shown is ticks / 20 rounded down, so 1210 ticks shows 60 seconds.
			// "(capped)" appears whenever the applied ticks are below the prestige-scaled
			// duration.
			text.m_7220_(reduced
					? new TextComponent(" (capped)").m_130940_(ChatFormatting.DARK_GRAY)
					: new TextComponent(".").m_130940_(ChatFormatting.GRAY));

			vault.get(Vault.LISTENERS).getAll().forEach(listener -> {
				listener.getPlayer().ifPresent(other -> {
					// Only Runner listeners with a present player receive the line.
					if (listener instanceof Runner) {
						other.m_5661_(text, false);
					}
				});
			});
			return true;
		} catch (Throwable t) {
			// Any throwable is logged and reported as false, so activateMain will not mark the
			// temporal used.
			LOGGER.warn("Failed to apply temporal {}: {}", modifierId, t.toString());
			return false;
		}
	}
}
