// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.GameRules: a level's game rules, each made from its key's default.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class GameRules {
    /** Names a rule and makes its starting value. */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> defaultValue;

        public Key(String id, Supplier<T> defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() { return id; }
    }

    /** One rule's current value. */
    public abstract static class Value<T extends Value<T>> {
    }

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    /** getRule: the rule's value, made from the key's default on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.defaultValue.get());
    }
}
