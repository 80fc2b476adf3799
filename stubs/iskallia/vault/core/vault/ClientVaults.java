// Stand-in for Vault Hunters iskallia.vault.core.vault.ClientVaults: the vault the client is in, if any.
package iskallia.vault.core.vault;

import java.util.Optional;

public class ClientVaults {
    private static Vault active;

    /** Host: the vault the client is in, or null when outside. */
    public static void setActive(Vault vault) {
        active = vault;
    }

    public static Optional<Vault> getActive() {
        return Optional.ofNullable(active);
    }
}
