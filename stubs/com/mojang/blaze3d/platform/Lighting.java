// Stand-in for Minecraft 1.18.2 com.mojang.blaze3d.platform.Lighting: GUI light setup, a no-op.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void m_84931_() {}
}
