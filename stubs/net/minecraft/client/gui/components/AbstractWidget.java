// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.components.AbstractWidget: a positioned widget; rendering records it into host.RenderLog.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;

import host.RenderLog;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget extends GuiComponent implements GuiEventListener {
    public int f_93620_;
    public int f_93621_;
    protected int f_93618_;
    protected int f_93619_;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean visible = true;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.f_93620_ = x;
        this.f_93621_ = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        f_93622_ = isMouseOver(mouseX, mouseY);
        // Beyond vanilla, each visible widget is also recorded in RenderLog.
        RenderLog.widget(kind(), shownText(), pose.screenX(f_93620_, f_93621_), pose.screenY(f_93620_, f_93621_),
                f_93618_, f_93619_, f_93623_, focused);
        m_6303_(pose, mouseX, mouseY, partialTick);
    }

    /** Draws the widget itself; the stand-in draws nothing. */
    public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partialTick) {}

    public Component m_6035_() {
        return message;
    }

    public boolean m_93696_() {
        return focused;
    }

    protected void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Only visibility is checked here, unlike vanilla, which also needs the active flag
        // (f_93623_), so an inactive widget still counts as hovered.
        return visible && mouseX >= f_93620_ && mouseY >= f_93621_
                && mouseX < f_93620_ + f_93618_ && mouseY < f_93621_ + f_93619_;
    }

    /** What RenderLog calls this kind of widget. */
    protected abstract String kind();

    /** The text RenderLog shows for this widget. */
    protected String shownText() {
        return message == null ? "" : message.getString();
    }
}
