// Stand-in for Vault Hunters iskallia.vault.core.vault.Vault: one running vault, its values read by typed keys, plus plain flags.
package iskallia.vault.core.vault;

import iskallia.vault.core.vault.player.Listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Vault {
    /** A typed key for a value the vault holds. */
    public static final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final Key<UUID> ID = new Key<>("id");
    public static final Key<Modifiers> MODIFIERS = new Key<>("modifiers");
    public static final Key<Listeners> LISTENERS = new Key<>("listeners");

    private final Map<Key<?>, Object> values = new HashMap<>();

    /** Plain flags the host sets; VaultUtils reads them. */
    public boolean special;
    public boolean companionless;
    public boolean companionRelicsDisabled;

    public Vault(UUID id) {
        values.put(ID, id);
        values.put(MODIFIERS, new Modifiers());
        values.put(LISTENERS, new Listeners());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) values.get(key);
    }

    public <T> void set(Key<T> key, T value) {
        values.put(key, value);
    }
}
