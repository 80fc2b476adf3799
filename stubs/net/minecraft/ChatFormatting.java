// Stand-in for Minecraft 1.18.2 net.minecraft.ChatFormatting: the chat colours and formats the mod uses (code char, RGB).
package net.minecraft;

public enum ChatFormatting {
    DARK_RED('4', 0xAA0000),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    BOLD('l', null),
    ITALIC('o', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) { this.code = code; this.color = color; }

    /** RGB colour, or null for a format like BOLD (plain helper). */
    public Integer color() { return color; }

    /** True for a colour, false for a format (plain helper). */
    public boolean isColor() { return color != null; }

    /** The formatting code character after '§' (plain helper). */
    public char code() { return code; }

    public String toString() { return "\u00a7" + code; }
}
