// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.components.EditBox: a one-line text field with cursor editing and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), maxLength);
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94178_(boolean focused) {
        setFocused(focused);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        boolean inside = isMouseOver(mouseX, mouseY);
        setFocused(inside);
        if (inside && button == 0) {
            // Unlike vanilla, the column uses a fixed 6 px per character and skips the 4 px border
            // inset and the scroll offset.
            cursor = Math.max(0, Math.min(value.length(), (int) ((mouseX - f_93620_) / Font.CHAR_WIDTH)));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!visible || !m_93696_()) return false;
        // Modifiers are ignored, so there is no selection, clipboard, select-all or word-wise
        // movement, all of which vanilla handles.
        switch (keyCode) {
            case 259 -> { // backspace
                if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case 261 -> { // delete
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case 263 -> cursor = Math.max(0, cursor - 1); // left
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // right
            case 268 -> cursor = 0; // home
            case 269 -> cursor = value.length(); // end
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !m_93696_()) return false;
        // Control characters and the section sign are not text.
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) change(value.substring(0, cursor) + c + value.substring(cursor), cursor + 1);
        return true;
    }

    private void change(String newValue, int newCursor) {
        boolean changed = !newValue.equals(value);
        value = newValue;
        cursor = newCursor;
        if (changed && responder != null) responder.accept(value);
    }

    @Override
    protected String kind() {
        return "edit box";
    }

    @Override
    protected String shownText() {
        return value;
    }
}
