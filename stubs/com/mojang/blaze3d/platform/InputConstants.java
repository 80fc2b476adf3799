// Stand-in for Minecraft 1.18.2 com.mojang.blaze3d.platform.InputConstants: keys and the window's held-key state.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        /** The one Key of this type for a code. */
        public Key key(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }

    public static final Key f_84822_ = Type.KEYSYM.key(-1);

    /** Key codes currently held down in the window. */
    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {}

    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.key(scanCode) : Type.KEYSYM.key(keyCode);
    }

    public static boolean m_84830_(long window, int keyCode) {
        return HELD.contains(keyCode);
    }

    /** Host helper: press (true) or release (false) a key in the window. */
    public static void setKeyDown(int keyCode, boolean down) {
        if (down) HELD.add(keyCode); else HELD.remove(keyCode);
    }
}
