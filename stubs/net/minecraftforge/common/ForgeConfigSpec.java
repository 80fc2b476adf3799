// Stand-in for Forge 1.18.2 net.minecraftforge.common.ForgeConfigSpec: named config values under dotted paths, readable once loaded.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values.values()) v.spec = this;
    }

    /** Host helper: marks the spec loaded; each value takes the entry at its dotted path, else its default. */
    public void load(Map<String, Object> entries) {
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) {
            // Any object at the path is stored without a type or range check, unlike Forge, which
            // resets an entry that fails validation to its default.
            e.getValue().set(entries.containsKey(e.getKey()) ? entries.get(e.getKey()) : e.getValue().defaultValue);
        }
        loaded = true;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /** Comments only document the config file; nothing is kept. */
        public Builder comment(String comment) {
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            BooleanValue v = new BooleanValue(defaultValue);
            values.put(String.join(".", full), v);
            return v;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> {
        private ForgeConfigSpec spec;
        private final T defaultValue;
        private T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        @SuppressWarnings("unchecked")
        private void set(Object v) {
            this.value = (T) v;
        }

        /** Throws IllegalStateException until the spec has been loaded. */
        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded");
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }
}
