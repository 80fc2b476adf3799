// Stand-in for Vault Hunters iskallia.vault.world.VaultMode: the difficulty mode kept in a game rule.
package iskallia.vault.world;

public enum VaultMode {
    CASUAL,
    STANDARD,
    HARDCORE
}
