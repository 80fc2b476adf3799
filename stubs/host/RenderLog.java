// Host helper (no Minecraft counterpart): the per-frame record of text drawn on screen, tooltips and widgets.
package host;

import java.util.ArrayList;
import java.util.List;

public final class RenderLog {
    public record Text(String text, int x, int y) {}
    public record Widget(String kind, String text, int x, int y, int width, int height, boolean active, boolean focused) {}
    public record Tooltip(List<String> lines, int x, int y) {}

    private static final List<Text> TEXTS = new ArrayList<>();
    private static final List<Widget> WIDGETS = new ArrayList<>();
    private static final List<Tooltip> TOOLTIPS = new ArrayList<>();

    private RenderLog() {}

    /** Starts a new frame: forgets everything recorded so far. */
    public static void clear() {
        TEXTS.clear();
        WIDGETS.clear();
        TOOLTIPS.clear();
    }

    public static void text(String text, int x, int y) {
        TEXTS.add(new Text(text, x, y));
    }

    public static void widget(String kind, String text, int x, int y, int width, int height, boolean active, boolean focused) {
        WIDGETS.add(new Widget(kind, text, x, y, width, height, active, focused));
    }

    public static void tooltip(List<String> lines, int x, int y) {
        TOOLTIPS.add(new Tooltip(List.copyOf(lines), x, y));
    }

    public static List<Text> texts() { return List.copyOf(TEXTS); }
    public static List<Widget> widgets() { return List.copyOf(WIDGETS); }
    public static List<Tooltip> tooltips() { return List.copyOf(TOOLTIPS); }

    /** The frame as readable lines: texts in drawing order, then widgets, then tooltips. */
    public static String format() {
        StringBuilder sb = new StringBuilder();
        for (Text t : TEXTS) {
            if (t.text().isEmpty()) continue;
            sb.append("text (").append(t.x()).append(',').append(t.y()).append(") ").append(t.text()).append('\n');
        }
        for (Widget w : WIDGETS) {
            sb.append(w.kind()).append(" (").append(w.x()).append(',').append(w.y()).append(' ')
              .append(w.width()).append('x').append(w.height()).append(") \"").append(w.text()).append('"');
            if (!w.active()) sb.append(" [inactive]");
            if (w.focused()) sb.append(" [focused]");
            sb.append('\n');
        }
        for (Tooltip t : TOOLTIPS) {
            sb.append("tooltip (").append(t.x()).append(',').append(t.y()).append(")\n");
            for (String line : t.lines()) sb.append("  ").append(line).append('\n');
        }
        return sb.toString();
    }
}
