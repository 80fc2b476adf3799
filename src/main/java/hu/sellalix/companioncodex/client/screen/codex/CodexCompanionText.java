package hu.sellalix.companioncodex.client.screen.codex;

import com.mojang.datafixers.util.Pair;

import hu.sellalix.companioncodex.companion.CodexExtraTemporals;

import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;
import iskallia.vault.item.CompanionItem;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Static helpers for reading companion item data and formatting the text
 * snippets shown by the codex panels. Kept separate from {@link CodexDraw}
 * (which draws).
 */
public final class CodexCompanionText {
    private CodexCompanionText() {}

    /** NBT key marking a companion as a codex favourite. */
    public static final String FAVOURITE_TAG = "CodexFavourite";

    public static String describeCompanion(ItemStack stack) {
        String name = getPetDisplayName(stack);
        int level;
        // Any failure reading the level, even an Error, shows level 0 instead of breaking the
        // panel.
        try { level = CompanionItem.getCompanionLevel(stack); }
        catch (Throwable t) { level = 0; }
        // Retired wins over sleeping, so a card that is both shows only [retired]. Only the sleep
        // tag carries a colour code here.
        String suffix = isStatusDead(stack) ? " [retired]" : (isStatusSleeping(stack) ? " §4[sleep]" : "");
        return name + " §7lvl " + level + suffix;
    }

    /** Base "name lvl" text without the retired/sleep tag. */
    public static String describeCompanionBase(ItemStack stack) {
        String name = getPetDisplayName(stack);
        int level;
        try { level = CompanionItem.getCompanionLevel(stack); }
        catch (Throwable t) { level = 0; }
        return name + " lvl " + level;
    }

    /** The retired/sleep tag alone, empty for an active companion. */
    public static String describeCompanionSuffix(ItemStack stack) {
        if (isStatusDead(stack)) return " [retired]";
        if (isStatusSleeping(stack)) return " [sleep]";
        return "";
    }

    // ---------------------------------------------------------------
    // Per-card info-line data
    // ---------------------------------------------------------------

    /** The user-set pet name, or the item display name when unnamed. */
    public static String getPetDisplayName(ItemStack stack) {
        try {
            CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128441_("PetName")) {
                String n = tag.m_128461_("PetName");
                // A blank stored name counts as unnamed and falls through to the item's display
                // name.
                if (!n.isBlank()) return n;
            }
        } catch (Throwable ignored) {}
        // Reached when there is no usable pet name and also when reading the tag throws.
        return stack.m_41786_().getString();
    }

    /** Days since hatch, or -1 when unknown. */
    public static long ageDays(ItemStack stack) {
        try {
            String raw = CompanionItem.getHatchedDate(stack);
            if (raw == null || raw.isBlank()) return -1L;
            // The stored date must be ISO yyyy-MM-dd. Any other text throws and is reported as
            // unknown (-1).
            LocalDate hatched = LocalDate.parse(raw);
            // Counts whole calendar days on the local clock, so a card hatched yesterday at any
            // hour gives 1.
            long days = ChronoUnit.DAYS.between(hatched, LocalDate.now());
            // A hatch date later than today would give a negative count. It is clamped to 0 so
            // that only -1 means unknown.
            return Math.max(0L, days);
        } catch (Throwable t) {
            return -1L;
        }
    }

    /** True while the card's cooldown expiry (epoch millis) is still in the future. */
    public static boolean isStatusSleeping(ItemStack stack) {
        try {
            long cd = stack.m_41784_().m_128454_("cooldownExpiry");
            // Compared against wall-clock millis, so an expiry of 0 or any past time reads as
            // awake.
            return cd > System.currentTimeMillis();
        } catch (Throwable t) {
            return false;
        }
    }

    /** True when the card's heart count is zero (retired). */
    public static boolean isStatusDead(ItemStack stack) {
        try { return stack.m_41784_().m_128451_("hearts") == 0; }
        catch (Throwable t) { return false; }
    }

    /** True when this card carries the codex's favourite NBT tag. */
    public static boolean isFavourite(ItemStack stack) {
        try {
            CompoundTag tag = stack.m_41783_();
            return tag != null && tag.m_128471_(FAVOURITE_TAG);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Secondary stat line for a card: a single entry of vault runs + days
     * joined with a center dot, or empty when neither piece could be read.
     */
    public static List<String> buildInfoStats(ItemStack stack) {
        List<String> parts = new ArrayList<>();
        try {
            parts.add("Vault runs: §f" + CompanionItem.getVaultRuns(stack));
        } catch (Throwable ignored) {}
        try {
            long days = ageDays(stack);
            // An unknown age (-1) is left out rather than shown. Exactly 1 takes the singular
            // "day".
            if (days >= 0) parts.add("Age: §f" + days + (days == 1 ? " day" : " days"));
        } catch (Throwable ignored) {}
        // The result is always empty or a single line, so callers can test isEmpty() to skip the
        // stat row.
        if (parts.isEmpty()) return List.of();
        // §r resets formatting so the §f colour of the runs value does not run into the separator,
        // e.g. "Vault runs: §f12§r  ·  Age: §f3 days".
        return List.of(String.join("§r  ·  ", parts));
    }

    // ---------------------------------------------------------------
    // Tooltip lines
    // ---------------------------------------------------------------

    /** Formats a raw second count as h/m/s, e.g. 2:30:07 -> "2 hours 30 min 7s". */
    public static String formatHMS(long totalSeconds) {
        // Negative input is treated as zero and yields "0s".
        if (totalSeconds < 0) totalSeconds = 0;
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append(h == 1 ? " hour " : " hours ");
        if (m > 0) sb.append(m).append(" min ");
        if (s > 0) sb.append(s).append("s ");
        // Trimming drops the trailing space, e.g. 3661 gives "1 hour 1 min 1s". All-zero parts
        // leave an empty string, shown as "0s".
        String out = sb.toString().trim();
        return out.isEmpty() ? "0s" : out;
    }

    /**
     * Compact h/min/sec duration: only the non-zero components, e.g.
     * 90720 -> "25h 12min", 4000 -> "1h 6min 40sec", 0 -> "0sec".
     */
    public static String formatTemporalShort(long seconds) {
        if (seconds < 0) seconds = 0;
        long hr = seconds / 3600, mn = (seconds % 3600) / 60, sc = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hr > 0) sb.append(hr).append("h ");
        if (mn > 0) sb.append(mn).append("min ");
        // Seconds are forced only when nothing came before them, so 0 gives "0sec" but 3600 gives
        // "1h" with no seconds.
        if (sc > 0 || sb.length() == 0) sb.append(sc).append("sec");
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------
    // Hit testing
    // ---------------------------------------------------------------

    public static boolean inBox(double mx, double my, int x0, int y0, int x1, int y1) {
        // A negative left edge is the -1 unset marker, so an untracked rect never matches. Edges
        // are half-open: x0 and y0 inclusive, x1 and y1 exclusive.
        return x0 >= 0 && mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    public static boolean isInside(int mx, int my, int x, int y, int s) {
        // Square of side s with half-open edges, e.g. x 10 and s 16 covers 10 through 25.
        return mx >= x && mx < x + s && my >= y && my < y + s;
    }

    // ---------------------------------------------------------------
    // Search modifier collection
    // ---------------------------------------------------------------

    /** Companion level, or 0 when reading it throws. */
    public static int safeLevel(ItemStack stack) {
        try {
            return CompanionItem.getCompanionLevel(stack);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Lowercased display name, or "" for null / when reading it throws. */
    public static String safeName(ItemStack stack) {
        try {
            String n = getPetDisplayName(stack);
            return n == null ? "" : n.toLowerCase(Locale.ROOT);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Lowercased strings used by the search match: every temporal (vanilla +
     * companioncodex-added), every relic (regular slots + ancient), each
     * contributing its id-string, path and display name.
     */
    public static List<String> collectModifierStrings(ItemStack stack) {
        List<String> out = new ArrayList<>();
        // Vanilla single temporal
        try {
            // Each source is read in its own try so one failing source does not drop the strings
            // from the others.
            CompanionItem.getTemporalModifier(stack).ifPresent(temporalId -> out.add(modifierKey(temporalId)));
        } catch (Throwable ignored) {}
        // Companioncodex-added additional temporals
        try {
            for (ResourceLocation id : CodexExtraTemporals.read(stack)) {
                if (id != null) out.add(modifierKey(id));
            }
        } catch (Throwable ignored) {}
        // Regular relic slots (Pair<Integer, List<ResourceLocation>>)
        try {
            Map<Integer, Pair<Integer, List<ResourceLocation>>> allRelics = CompanionItem.getAllRelics(stack);
            if (allRelics != null) {
                // Only the list half of each pair is searched. The Integer half is ignored.
                for (Pair<Integer, List<ResourceLocation>> pair : allRelics.values()) {
                    for (ResourceLocation rid : pair.getSecond()) {
                        if (rid != null) out.add(modifierKey(rid));
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Ancient relic (Optional<Pair<Integer, List<ResourceLocation>>>)
        try {
            Pair<Integer, List<ResourceLocation>> ancient = CompanionItem.getAncientRelic(stack).orElse(null);
            if (ancient != null) {
                for (ResourceLocation rid : ancient.getSecond()) {
                    if (rid != null) out.add(modifierKey(rid));
                }
            }
        } catch (Throwable ignored) {}
        // Duplicates are kept, so a modifier found in several sources appears once per occurrence.
        return out;
    }

    /** Lowercased "id | path | displayName" triple for substring matching. */
    public static String modifierKey(ResourceLocation id) {
        String display = modifierDisplayName(id);
        // The whole key is lowercased so matching is case-insensitive. An unknown modifier leaves
        // the third field empty.
        return (id.toString() + " | " + id.m_135815_() + " | " + display).toLowerCase(Locale.ROOT);
    }

    /** Modifier display name via the registry, "" when unknown / throws. */
    public static String modifierDisplayName(ResourceLocation id) {
        try {
            return VaultModifierRegistry.getOpt(id)
                    .map(VaultModifier::getDisplayName)
                    .orElse("");
        } catch (Throwable t) {
            return "";
        }
    }

    /** Modifier display name, falling back to its raw path. */
    public static String modifierLabel(ResourceLocation id) {
        String name = modifierDisplayName(id);
        // Falls back both when the registry has no entry and when its display name is empty.
        return name.isEmpty() ? id.m_135815_() : name;
    }
}
