// Stand-in for Vault Hunters iskallia.vault.core.vault.modifier.spi.ModifierContext: per-stack values of an added modifier.
package iskallia.vault.core.vault.modifier.spi;

import java.util.HashMap;
import java.util.Map;

import iskallia.vault.core.vault.Vault.Key;

public class ModifierContext {
    public static final Key<Integer> TICKS_LEFT = new Key<>("ticks_left");

    private final Map<Key<?>, Object> values = new HashMap<>();

    public <T> void set(Key<T> key, T value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) values.get(key);
    }
}
