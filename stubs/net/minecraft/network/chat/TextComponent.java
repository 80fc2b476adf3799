// Stand-in for Minecraft 1.18.2 net.minecraft.network.chat.TextComponent: a literal text component.
package net.minecraft.network.chat;

public class TextComponent extends BaseComponent {
    /** EMPTY: an empty line. */
    public static final Component f_131282_ = new TextComponent("");

    private final String text;

    public TextComponent(String text) { this.text = text; }

    public String contents() { return text; }
}
