// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.GuiComponent: fills and blits do nothing; centred text goes through Font (recorded).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public abstract class GuiComponent {
    /**
     * Fills, gradient fills and both blits draw nothing here, while vanilla draws the rectangle,
     * gradient or texture region.
     */
    public static void m_93172_(PoseStack pose, int x0, int y0, int x1, int y1, int color) {}

    protected void m_93179_(PoseStack pose, int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}

    public static void m_93143_(PoseStack pose, int x, int y, int z, float u, float v, int width, int height,
                                int texWidth, int texHeight) {}

    public static void m_93160_(PoseStack pose, int x, int y, int width, int height, float u, float v,
                                int uWidth, int vHeight, int texWidth, int texHeight) {}

    public static void m_93215_(PoseStack pose, Font font, Component text, int centerX, int y, int color) {
        font.m_92763_(pose, text, centerX - font.m_92852_(text) / 2f, y, color);
    }
}
