// Stand-in for Minecraft 1.18.2 net.minecraft.util.FormattedCharSequence: one laid-out line of text (here: its plain string).
package net.minecraft.util;

public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = of("");

    /** The plain text of this line (plain helper). */
    String plainText();

    /** A line holding text (plain helper). */
    static FormattedCharSequence of(String text) {
        return new FormattedCharSequence() {
            public String plainText() { return text; }
            public String toString() { return text; }
        };
    }
}
