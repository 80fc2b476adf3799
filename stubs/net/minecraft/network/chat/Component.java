// Stand-in for Minecraft 1.18.2 net.minecraft.network.chat.Component: a piece of chat text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text: own contents followed by every sibling's text. */
    String getString();

    /** The style of this component (plain helper). */
    Style getStyle();

    /** The appended components (plain helper). */
    List<Component> getSiblings();
}
