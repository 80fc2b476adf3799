package hu.sellalix.companioncodex.companion;

import iskallia.vault.core.vault.Vault;
import iskallia.vault.core.vault.VaultUtils;

/**
 * Vault Hunters' companion exclusion rules for a vault, read through its
 * {@link VaultUtils} checks.
 */
public final class CodexCompanionRules {

    private CodexCompanionRules() {}

    /**
     * True when companions are excluded from {@code vault}: it carries the no-companion
     * modifier or is a special vault. Returns false for a null vault and on any failure
     * (catch Throwable -> false).
     */
    public static boolean companionsExcluded(Vault vault) {
        if (vault == null) return false;
        try {
            // Either check alone is enough to exclude companions.
            return VaultUtils.hasNoCompanionModifier(vault) || VaultUtils.isSpecialVault(vault);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True when companion relics are disabled in {@code vault}: always when companions are
     * excluded ({@link #companionsExcluded}), otherwise as decided by
     * {@link VaultUtils#shouldDisableCompanionRelics}. Same null / failure contract
     * (catch Throwable -> false) as {@link #companionsExcluded}.
     */
    public static boolean relicsDisabled(Vault vault) {
        if (vault == null) return false;
        try {
            // Relic rules are consulted only when companions are not already excluded.
            // companionsExcluded handles its own failures.
            return companionsExcluded(vault) || VaultUtils.shouldDisableCompanionRelics(vault);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
