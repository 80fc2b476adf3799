package hu.sellalix.companioncodex.companion.party;

import hu.sellalix.companioncodex.config.CodexConfig;

import iskallia.vault.world.data.PlayerVaultStatsData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Computes the effective party size for a player at the current moment.
 *
 * <p>Algorithm:
 * <pre>
 *   effectiveSize = max(basePartySize, highestMatchingTierSize(vaultLevel)) + sumExternalBonuses(player)
 *   effectiveSize = clamp(effectiveSize, 1, 50)
 * </pre>
 *
 * <p>{@code vaultLevel} is queried from Vault Hunters'
 * {@link PlayerVaultStatsData} via the server's overworld {@link ServerLevel}. If the
 * query fails, the level is treated as 0 so only the configured base size
 * and external bonuses apply.
 */
public final class PartySizeProvider {

    private PartySizeProvider() {}

    /**
     * Compute the effective party size for the given player at the current
     * moment.
     */
    public static int compute(ServerPlayer player) {
        // The config is read on every call, so a changed base or tier list applies from the next
        // compute.
        CodexConfig.Codex cfg = CodexConfig.get().codex;

        int base = cfg.basePartySize;
        // Tiers can only raise the base. Example: base 3 with a matched tier of size 5 gives 5; a
        // matched tier of size 2 leaves 3.
        base = Math.max(base, highestMatchingTier(player, cfg));

        int bonus = PartySizeBonusRegistry.sumBonuses(player);

        int effective = base + bonus;
        // The clamp runs after the bonuses are added. Example: base 4 + bonus 3 = 7; base 48 +
        // bonus 10 = 50; base 0 with no bonus = 1.
        return clamp(effective, 1, CodexConfig.MAX_PARTY_SIZE);
    }

    /**
     * Returns the size of the highest matching {@code levelTiers} entry, or
     * {@code 0} if none match (so it does not modify the base size when
     * tiers are empty / level not yet reached).
     */
    private static int highestMatchingTier(ServerPlayer player, CodexConfig.Codex cfg) {
        if (cfg.levelTiers == null || cfg.levelTiers.isEmpty()) return 0;
        int level = getVaultLevel(player);
        int best = 0;
        // Tiers are expected in ascending minLevel order; keep the highest matching size.
        for (CodexConfig.LevelTier tier : cfg.levelTiers) {
            // The loop stops at the first tier whose minLevel is above the level, so an unordered
            // list can hide a later tier. Example: tiers (10, size 4) then (5, size 3) at level 7
            // give 0.
            if (level >= tier.minLevel) {
                best = Math.max(best, tier.size);
            } else {
                // Sorted ascending: no need to look further.
                break;
            }
        }
        return best;
    }

    /** Best-effort vault level lookup. Returns 0 on any failure. */
    private static int getVaultLevel(ServerPlayer player) {
        try {
            ServerLevel level = player.m_20194_().m_129783_();
            PlayerVaultStatsData data = PlayerVaultStatsData.get(level);
            return data.getVaultStats(player).getVaultLevel();
        } catch (Throwable t) {
            // On failure the level is 0, so only tiers with minLevel of 0 or less can match.
            return 0;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
}
