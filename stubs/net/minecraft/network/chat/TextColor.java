// Stand-in for Minecraft 1.18.2 net.minecraft.network.chat.TextColor: an RGB text colour.
package net.minecraft.network.chat;

public final class TextColor {
    private final int rgb;

    public TextColor(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) { return new TextColor(rgb); }

    /** The 0xRRGGBB value (plain helper). */
    public int rgb() { return rgb; }

    public boolean equals(Object o) { return o instanceof TextColor c && c.rgb == rgb; }
    public int hashCode() { return rgb; }
    public String toString() { return String.format("#%06X", rgb); }
}
