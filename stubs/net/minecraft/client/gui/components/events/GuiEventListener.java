// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.components.events.GuiEventListener: something that takes mouse and key input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default void m_94757_(double mouseX, double mouseY) {}

    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    default boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    default boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    /** A typed character (vanilla's charTyped). */
    default boolean charTyped(char c, int modifiers) { return false; }

    /** Whether the point lies on this listener (vanilla's isMouseOver). */
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
}
