// Stand-in for Minecraft 1.18.2 net.minecraft.network.chat.BaseComponent: shared style/sibling handling of text components.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/**
 * Minecraft's BaseComponent defines equals and hashCode over siblings and style; this stub keeps
 * Object's identity equality.
 */
public abstract class BaseComponent implements MutableComponent {
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** This component's own text, without siblings (plain helper). */
    public abstract String contents();

    public String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    public Style getStyle() { return style; }

    public List<Component> getSiblings() { return siblings; }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        style = op.apply(style);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public String toString() { return getClass().getSimpleName() + "{'" + contents() + "', siblings=" + siblings + ", " + style + "}"; }
}
