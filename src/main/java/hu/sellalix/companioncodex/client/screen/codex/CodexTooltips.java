package hu.sellalix.companioncodex.client.screen.codex;

import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.config.CodexConfig;

import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Tooltip builders for the codex screen. */
public final class CodexTooltips {

    private CodexTooltips() {}

    /**
     * Tooltip for the party header: the sleep time every party companion rests for after
     * the vault, derived from the staged party size and the {@link CodexConfig} values.
     * Uses {@link CodexCompanionText#formatHMS} for the duration text.
     */
    public static List<Component> partyHeaderTooltip(List<ItemStack> companions, Collection<UUID> pendingParty) {
        // Party size comes from the staged UUIDs, not from the companions list.
        int curParty = pendingParty.size();
        int perCompSec = CodexConfig.get().codex.sleepTimePerCompanionSeconds;
        // A non-positive per-companion value means the config sets no duration, so each companion
        // keeps its own default cooldown.
        boolean companionDefault = perCompSec <= 0;
        // Widened to long before multiplying so a large party and setting cannot overflow int;
        // e.g. 4 companions x 3600 s = 14400 s.
        long totalSec = (long) curParty * perCompSec;

        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(companionDefault
                ? "Sleep time - companion default"
                : "Sleep time " + CodexCompanionText.formatHMS(totalSec))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Blank spacer line between the title and the explanation.
        lines.add(new TextComponent(""));
        // An empty party gets its own message, whether or not a per-companion time is configured.
        if (curParty == 0) {
            lines.add(new TextComponent("No companions in party - no cooldown applies.")
                    .m_130940_(ChatFormatting.GRAY));
        } else if (companionDefault) {
            lines.add(new TextComponent("After a vault finishes with this party,").m_130940_(ChatFormatting.GRAY));
            lines.add(new TextComponent("each of the ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(String.valueOf(curParty)).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(new TextComponent(" companion" + (curParty == 1 ? "" : "s")
                            + " rests for its own").m_130940_(ChatFormatting.GRAY)));
            lines.add(new TextComponent("default cooldown").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent(" - no party multiplier is applied.").m_130940_(ChatFormatting.GRAY)));
            appendLoyaltyNote(lines);
        } else {
            lines.add(new TextComponent("After a vault finishes with this party,").m_130940_(ChatFormatting.GRAY));
            lines.add(new TextComponent("each of the ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(String.valueOf(curParty)).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(new TextComponent(" companion" + (curParty == 1 ? "" : "s")
                            + " will rest for this duration.").m_130940_(ChatFormatting.GRAY)));
            lines.add(new TextComponent("Never shorter than a companion's own default cooldown.")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            appendLoyaltyNote(lines);
        }
        return lines;
    }

    /** Companion-Loyalty expertise note, shown only when it is enabled in config. */
    private static void appendLoyaltyNote(List<Component> lines) {
        if (!CodexConfig.get().codex.useCompanionLoyaltyExpertise) return;
        lines.add(new TextComponent(""));
        lines.add(new TextComponent("Companion Loyalty").m_130940_(ChatFormatting.AQUA)
                .m_7220_(new TextComponent(" expertise shortens this.").m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * Lists the stored extra temporal modifiers as indented lines right under the main
     * modifier line that follows the "Temporal Modifier" header, with a "xN" count for
     * repeated entries. Does nothing when there are no extras or the header is not
     * found; failures are swallowed.
     */
    private static void augmentVaultTemporalLine(List<Component> tt, ItemStack stack) {
        try {
            List<net.minecraft.resources.ResourceLocation> exs = CodexExtraTemporals.read(stack);
            if (exs.isEmpty()) return;
            net.minecraft.resources.ResourceLocation main =
                    iskallia.vault.item.CompanionItem.getTemporalModifier(stack).orElse(null);
            java.util.LinkedHashMap<net.minecraft.resources.ResourceLocation, Integer> grouped =
                    CodexExtraTemporals.consolidate(main, exs);

            int headerIdx = -1;
            for (int i = 0; i < tt.size(); i++) {
                if (tt.get(i).getString().equals("Temporal Modifier")) { headerIdx = i; break; }
            }
            // Needs both the header and the line after it, which holds the main modifier;
            // otherwise the tooltip is left unchanged.
            if (headerIdx < 0 || headerIdx + 1 >= tt.size()) return;
            int mainIdx = headerIdx + 1;

            // The existing line shows the main modifier once; append its repeat count.
            int mainCount = main != null ? grouped.getOrDefault(main, 1) : 1;
            if (mainCount > 1) {
                // Wraps the existing line as a child of a fresh empty component, so the count is
                // appended without modifying that component object.
                tt.set(mainIdx, new TextComponent("").m_7220_(tt.get(mainIdx))
                        .m_7220_(new TextComponent("  \u00d7" + mainCount)
                                .m_130940_(ChatFormatting.GRAY)));
            }
            // Incrementing insertAt keeps the extras in consolidate's order, directly under the
            // main line.
            int insertAt = mainIdx + 1;
            for (var e : grouped.entrySet()) {
                // The main modifier's count is already shown on the existing line.
                if (main != null && e.getKey().equals(main)) continue;
                int cnt = e.getValue();
                java.util.Optional<iskallia.vault.core.vault.modifier.spi.VaultModifier<?>> modOpt =
                        VaultModifierRegistry.getOpt(e.getKey());
                // Ids missing from the modifier registry are dropped without a row.
                if (modOpt.isEmpty()) continue;
                iskallia.vault.core.vault.modifier.spi.VaultModifier<?> mod = modOpt.get();
                MutableComponent line = new TextComponent("  " + mod.getDisplayName())
                        .m_130938_(style -> style.m_131148_(mod.getDisplayTextColor()));
                if (cnt > 1) {
                    line.m_7220_(new TextComponent("  \u00d7" + cnt).m_130940_(ChatFormatting.GRAY));
                }
                tt.add(insertAt++, line);
            }
        } catch (Throwable ignored) {
        }
    }

    /** The codex's own companion tooltip, built from the item's full tooltip plus a codex
     *  status line. */
    public static List<Component> companionTooltip(ItemStack stack) {
        // The item's own tooltip for the local player, with non-advanced flags, copied into a
        // mutable list because rows are inserted below.
        List<Component> tt = new ArrayList<>(stack.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.Default.NORMAL));
        // Prepend the full display name unless the tooltip already starts with it.
        String fullName = CodexCompanionText.getPetDisplayName(stack);
        // Compares plain text, so a first line that only differs in styling still counts as the
        // name.
        if (!fullName.isBlank() && (tt.isEmpty() || !tt.get(0).getString().equals(fullName))) {
            tt.add(0, new TextComponent(fullName).m_130940_(ChatFormatting.WHITE));
        }

        List<Component> extra = new ArrayList<>();
        // Each stat is read in its own try, so a failing getter drops only its own row.
        try {
            int curXp = iskallia.vault.item.CompanionItem.getCompanionXP(stack);
            int tnl = iskallia.vault.item.CompanionItem.getXPRequiredForNextLevel(stack);
            // A non-positive XP requirement hides the progress row.
            if (tnl > 0) {
                extra.add(new TextComponent("Progress: ").m_130940_(ChatFormatting.WHITE)
                        .m_7220_(new TextComponent(curXp + " / " + tnl).m_130940_(ChatFormatting.GOLD)));
            }
        } catch (Throwable ignored) {
        }
        try {
            if (iskallia.vault.item.CompanionItem.getTemporalModifier(stack).isPresent()) {
                // The duration is in ticks, at 20 per second; e.g. 6000 ticks gives 300 s.
                long secs = iskallia.vault.item.CompanionItem.getTemporalDuration(stack) / 20L;
                extra.add(new TextComponent("Temporal length: ").m_130940_(ChatFormatting.WHITE)
                        .m_7220_(new TextComponent(CodexCompanionText.formatTemporalShort(secs)).m_130940_(ChatFormatting.AQUA)));
            }
        } catch (Throwable ignored) {
        }
        try {
            int runs = iskallia.vault.item.CompanionItem.getVaultRuns(stack);
            extra.add(new TextComponent("Vault runs: ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent(String.valueOf(runs)).m_130940_(ChatFormatting.GOLD)));
        } catch (Throwable ignored) {
        }
        // "Age: N days old". A negative (unknown) age hides the row; age 0 shows "0 days old".
        try {
            long days = CodexCompanionText.ageDays(stack);
            if (days >= 0) {
                extra.add(new TextComponent("Age: ").m_130940_(ChatFormatting.WHITE)
                        .m_7220_(new TextComponent(days + (days == 1 ? " day old" : " days old"))
                                .m_130940_(ChatFormatting.GOLD)));
            }
        } catch (Throwable ignored) {
        }
        if (!extra.isEmpty()) {
            // Place the stats block right after the "Level:" line; append at the end
            // (before the status lines added below) if there is none.
            int insertAt = -1;
            for (int i = 0; i < tt.size(); i++) {
                // Matched by prefix on the plain text; the stats go right after the first matching
                // line.
                if (tt.get(i).getString().startsWith("Level:")) { insertAt = i + 1; break; }
            }
            if (insertAt >= 0) tt.addAll(insertAt, extra);
            else tt.addAll(extra);
        }
        // List the stored extra temporals under the native temporal line.
        augmentVaultTemporalLine(tt, stack);
        // These are added after every insertion, so the status stays last. Retired is checked
        // first and wins over sleeping.
        if (CodexCompanionText.isStatusDead(stack)) {
            tt.add(TextComponent.f_131282_);
            tt.add(new TranslatableComponent("gui.companioncodex.companion_codex.tt.retired")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else if (CodexCompanionText.isStatusSleeping(stack)) {
            tt.add(TextComponent.f_131282_);
            tt.add(new TranslatableComponent("gui.companioncodex.companion_codex.tt.sleeping")
                    .m_130940_(ChatFormatting.RED));
        }
        return tt;
    }

    /**
     * The companion list's header counter: total held, or "shown / total" while a filter
     * is narrowing the list - so a narrowed view still reports how many companions
     * actually exist. {@code filteredIndices == null} means no filter. Empty when there
     * are no companions.
     */
    public static String companionCounterText(List<ItemStack> companions, List<Integer> filteredIndices) {
        int total = companions == null ? 0 : companions.size();
        // A null or empty list gives an empty counter.
        if (total <= 0) return "";
        int shown = filteredIndices == null ? total : filteredIndices.size();
        // The count is shown as "shown / total" only when fewer are shown; e.g. 3 of 10 gives "3 /
        // 10", otherwise just "10".
        return shown < total ? (shown + " / " + total) : String.valueOf(total);
    }
}
