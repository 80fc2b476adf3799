/*
 * Activates a companion's temporal vault modifier for a non-leader player. effectiveTemporalTicks
 * computes the same capped length without touching the vault. Both paths get the base length from
 * durationWithPrestige and then cap it at the configured seconds times 20 ticks. activateCapped
 * then adds the modifier, messages the vault's runners and finally records the vault id on the
 * stack.
 */
package hu.sellalix.companioncodex.companion.event;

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

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies a companion's temporal modifier to a vault for a non-leader player,
 * with the duration capped at the configured non-leader limit, announces it to
 * the vault's runners and marks the temporal as used for this vault.
 */
public final class NonLeaderTemporalActivator {

    private static final Logger LOGGER = LogManager.getLogger(NonLeaderTemporalActivator.class);

    /** NBT key for the effective temporal duration in ticks. */
    public static final String NBT_EFFECTIVE_TEMPORAL = "CodexEffTemporalTicks";

    private NonLeaderTemporalActivator() {}

    /**
     * A stack with no hearts left is ignored. If the stack has no temporal modifier yet, one is
     * rolled and stored first, so the stack can change even when an unregistered modifier later
     * stops the activation.
     */
    public static void activateCapped(ServerPlayer player, ItemStack stack, Vault vault) {

        if (CompanionItem.getCompanionHearts(stack) <= 0) return;

        // Roll a random temporal modifier if none is set.
        java.util.Optional<ResourceLocation> temporalModOpt =
                CompanionItem.getTemporalModifier(stack);
        // The rolled modifier is saved on the stack, so later activations and
        // effectiveTemporalTicks see the same one.
        if (temporalModOpt.isEmpty()) {
            VaultModifier<?> newTemporal = CompanionItem.getRandomTemporalModifier();
            CompanionItem.setTemporalModifier(
                    stack,
                    newTemporal.getId()
            );
            temporalModOpt = java.util.Optional.of(
                    newTemporal.getId()
            );
        }

        ResourceLocation temporalModifier = temporalModOpt.get();
        VaultModifier<?> vaultModifier = VaultModifierRegistry.get(temporalModifier);
        if (vaultModifier == null) {
            LOGGER.warn("Temporal modifier {} not registered; non-leader activation skipped", temporalModifier);
            return;
        }

        // Full configured duration plus prestige multipliers, then a hard cap.
        int duration = durationWithPrestige(player, stack);
        // A negative configured cap counts as zero. The multiply is done in long and clamped to
        // Integer.MAX_VALUE so a huge setting cannot overflow; 90 seconds gives 1800 ticks.
        int capSeconds = Math.max(0, CodexConfig.get().codex.nonLeaderTemporalCapSeconds);
        int capTicks = (int) Math.min(Integer.MAX_VALUE, (long) capSeconds * 20L);
        // A duration of 2400 ticks against an 1800-tick cap sets wasCapped and shortens it to
        // 1800.
        final boolean wasCapped = duration > capTicks;
        if (wasCapped) duration = capTicks;
        // An effectively final copy, so the lambda below can capture it.
        final int finalDuration = duration;

        vault.get(Vault.MODIFIERS).addModifier(
                vaultModifier,
                1,
                true,
                JavaRandom.ofNanoTime(),
                ctx -> {
                    // An uncapped duration of zero or less leaves TICKS_LEFT unset, so the
                    // modifier keeps whatever duration addModifier gives it; a cap always applies.
                    if (finalDuration > 0 || wasCapped) {
                        ctx.set(ModifierContext.TICKS_LEFT, finalDuration);
                    }
                }
        );

        // The shown time is whole seconds, because integer division drops leftover ticks: 1810
        // ticks displays as 90 seconds.
        MutableComponent msg = new TextComponent("")
                .m_7220_(player.m_5446_())
                .m_7220_(new TextComponent("'s Companion added ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(vaultModifier.getChatDisplayNameComponent(1))
                .m_7220_(new TextComponent(" for ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent(TemporalShardItem.formatTime(finalDuration / 20)));
        if (wasCapped) {
            msg.m_7220_(new TextComponent(" (capped)").m_130940_(ChatFormatting.DARK_GRAY));
        }

        // Only Runner listeners that currently have a player get the message; other listeners are
        // skipped.
        vault.get(Vault.LISTENERS).getAll()
                .forEach(l -> l.getPlayer().ifPresent(sp -> {
                    if (l instanceof Runner) sp.m_5661_(msg, false);
                }));

        // This runs only after the modifier has been added, keyed by this vault's id.
        CompanionItem.markTemporalUsed(stack, vault.get(Vault.ID));
    }

    /**
     * Effective temporal duration in ticks, including prestige multipliers,
     * capped for non-leaders.
     */
    public static int effectiveTemporalTicks(ServerPlayer player, ItemStack stack, boolean isLeader) {
        // Unlike activateCapped, this does not roll a modifier and reports zero when none is
        // stored.
        if (CompanionItem.getTemporalModifier(stack).isEmpty()) return 0;
        int duration = durationWithPrestige(player, stack);
        if (!isLeader) {
            // Uses the same cap formula as activateCapped, so both report the same length.
            int capTicks = (int) Math.min(Integer.MAX_VALUE,
                    (long) Math.max(0, CodexConfig.get().codex.nonLeaderTemporalCapSeconds) * 20L);
            if (duration > capTicks) duration = capTicks;
        }
        // Negative results are reported as zero.
        return Math.max(0, duration);
    }

    /**
     * Multipliers compound and are rounded after each step. For example, 1200 ticks with two
     * unlocked powers of 1.5 becomes 1800 and then 2700.
     */
    private static int durationWithPrestige(ServerPlayer player, ItemStack stack) {
        int duration = CompanionItem.getTemporalDuration(stack);
        for (CommanderPrestigePower pp : (PrestigeHelper.getPrestige(player))
                .getAll(CommanderPrestigePower.class, Skill::isUnlocked)) {
            duration = Math.round(duration * pp.getDurationMultiplier());
        }
        return duration;
    }
}
