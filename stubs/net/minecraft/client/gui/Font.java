// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.Font: fixed 6 px per character, 9 px lines; drawing records the text into host.RenderLog.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import host.RenderLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character in px. */
    public static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            // A section sign and the code after it take no room.
            if (text.charAt(i) == '\u00a7') { i++; continue; }
            n++;
        }
        return n * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92883_(PoseStack pose, String text, float x, float y, int color) {
        return record(pose, text, x, y);
    }

    public int m_92750_(PoseStack pose, String text, float x, float y, int color) {
        return record(pose, text, x, y);
    }

    public int m_92889_(PoseStack pose, Component text, float x, float y, int color) {
        return record(pose, text.getString(), x, y);
    }

    public int m_92763_(PoseStack pose, Component text, float x, float y, int color) {
        return record(pose, text.getString(), x, y);
    }

    public int m_92744_(PoseStack pose, FormattedCharSequence text, float x, float y, int color) {
        return record(pose, text.plainText(), x, y);
    }

    /** Wraps the text's plain string into lines at most {@code width} px wide, breaking at spaces where it can. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String s = text.getString();
        if (s.isEmpty()) return lines;
        int maxChars = Math.max(1, width / CHAR_WIDTH);
        for (String para : s.split("\n", -1)) {
            String rest = para;
            while (m_92895_(rest) > width) {
                int cut = rest.lastIndexOf(' ', maxChars);
                if (cut <= 0) cut = Math.min(maxChars, rest.length());
                lines.add(FormattedCharSequence.of(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }

    /** Records the text (without its section-sign formatting codes) at its screen position. */
    private int record(PoseStack pose, String text, float x, float y) {
        RenderLog.text(text.replaceAll("\u00a7.", ""), pose.screenX(x, y), pose.screenY(x, y));
        return (int) x + m_92895_(text);
    }
}
