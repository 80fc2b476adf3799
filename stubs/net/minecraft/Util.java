// Stand-in for Minecraft 1.18.2 net.minecraft.Util: small general helpers.
package net.minecraft;

import java.util.function.Consumer;

public class Util {
    private Util() {}

    /** make: runs init on value and returns it. */
    public static <T> T m_137469_(T value, Consumer<T> init) {
        init.accept(value);
        return value;
    }
}
