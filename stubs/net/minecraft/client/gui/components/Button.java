// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.components.Button: a labelled widget that runs its action when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress {
        void m_93750_(Button button);
    }

    protected final OnPress onPress;

    public Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Unlike vanilla, no click sound plays, and Enter or Space never presses the button.
        if (!f_93623_ || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onPress.m_93750_(this);
        return true;
    }

    @Override
    protected String kind() {
        return "button";
    }
}
