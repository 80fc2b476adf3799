// Stand-in for Vault Hunters iskallia.vault.core.vault.VaultUtils: questions about a vault, answered from its flags.
package iskallia.vault.core.vault;

public class VaultUtils {
    public static boolean isSpecialVault(Vault vault) {
        return vault.special;
    }

    public static boolean hasNoCompanionModifier(Vault vault) {
        return vault.companionless;
    }

    public static boolean shouldDisableCompanionRelics(Vault vault) {
        return vault.companionRelicsDisabled;
    }
}
