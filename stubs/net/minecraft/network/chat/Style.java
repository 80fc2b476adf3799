// Stand-in for Minecraft 1.18.2 net.minecraft.network.chat.Style: an immutable text style (colour plus formats like bold/italic).
package net.minecraft.network.chat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public final class Style {
    /** No colour, no formats (plain helper). */
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final TextColor color;
    private final Set<ChatFormatting> formats;

    private Style(TextColor color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor color) { return new Style(color, formats); }

    /** This style with a ChatFormatting applied: a colour replaces the colour, a format is added (plain helper). */
    public Style applyFormat(ChatFormatting f) {
        if (f.isColor()) return new Style(new TextColor(f.color()), formats);
        EnumSet<ChatFormatting> s = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        s.add(f);
        return new Style(color, s);
    }

    /** The colour, or null (plain helper). */
    public TextColor getColor() { return color; }

    /** The non-colour formats applied (BOLD, ITALIC) (plain helper). */
    public Set<ChatFormatting> formats() { return Collections.unmodifiableSet(formats); }

    public boolean equals(Object o) { return o instanceof Style s && java.util.Objects.equals(s.color, color) && s.formats.equals(formats); }
    public int hashCode() { return java.util.Objects.hash(color, formats); }
    public String toString() { return "Style{color=" + color + ", formats=" + formats + "}"; }
}
