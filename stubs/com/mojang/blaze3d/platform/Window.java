// Stand-in for Minecraft 1.18.2 com.mojang.blaze3d.platform.Window: a fixed 1920x1080 window at GUI scale 3.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle = 1L;
    private final int width = 1920;
    private final int height = 1080;
    private final double guiScale = 3.0;

    public long m_85439_() {
        return handle;
    }

    public int m_85442_() {
        return height;
    }

    public double m_85449_() {
        return guiScale;
    }

    /** Host helper: GUI width in scaled pixels (640). */
    public int guiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    /** Host helper: GUI height in scaled pixels (360). */
    public int guiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
