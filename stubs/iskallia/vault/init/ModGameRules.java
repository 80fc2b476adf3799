// Stand-in for Vault Hunters iskallia.vault.init.ModGameRules: the vault game rules; MODE holds the VaultMode.
package iskallia.vault.init;

import iskallia.vault.world.VaultMode;

import net.minecraft.world.level.GameRules;

public class ModGameRules {
    /** A game rule holding one enum constant. */
    public static class EnumRule<E extends Enum<E>> extends GameRules.Value<EnumRule<E>> {
        private E value;

        public EnumRule(E value) {
            this.value = value;
        }

        public E get() {
            return value;
        }

        public void set(E value) {
            this.value = value;
        }
    }

    public static final GameRules.Key<EnumRule<VaultMode>> MODE =
            new GameRules.Key<>("vaultMode", () -> new EnumRule<>(VaultMode.STANDARD));
}
