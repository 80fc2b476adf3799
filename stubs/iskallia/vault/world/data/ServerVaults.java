// Stand-in for Vault Hunters iskallia.vault.world.data.ServerVaults: the running vaults, one per vault level.
package iskallia.vault.world.data;

import iskallia.vault.core.vault.Vault;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;

public class ServerVaults {
    private static final Map<Level, Vault> VAULTS = new ConcurrentHashMap<>();

    /** Host: a vault now runs in this level. */
    public static void add(Level level, Vault vault) {
        VAULTS.put(level, vault);
    }

    /** Host: the vault in this level has ended. */
    public static void remove(Level level) {
        VAULTS.remove(level);
    }

    public static Optional<Vault> get(Level level) {
        return level == null ? Optional.empty() : Optional.ofNullable(VAULTS.get(level));
    }
}
