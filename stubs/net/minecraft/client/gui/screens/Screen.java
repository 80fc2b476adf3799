// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.screens.Screen: size, widgets, input dispatch to widgets, tooltips recorded into host.RenderLog.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import host.RenderLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Keeps a screen's widgets in two lists that init clears and refills, and routes mouse and key
 * input to those children and to the focused one.
 */
public abstract class Screen extends GuiComponent implements GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected ItemRenderer f_96542_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Opens the screen at the given GUI size: forgets old widgets and runs the screen's own init. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96542_ = minecraft.m_91291_();
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        children.clear();
        renderables.clear();
        focused = null;
        m_7856_();
    }

    protected void m_7856_() {}

    /** One client tick while the screen is open. */
    public void tick() {}

    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : renderables) w.m_6305_(pose, mouseX, mouseY, partialTick);
    }

    public void m_7333_(PoseStack pose) {}

    public boolean m_7043_() {
        return true;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public void m_7861_() {}

    // ---- widgets

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    protected void m_169411_(GuiEventListener listener) {
        children.remove(listener);
        renderables.remove(listener);
        if (focused == listener) focused = null;
    }

    /** Host helper: the screen's input children (widgets) in order. */
    public List<GuiEventListener> children() {
        return List.copyOf(children);
    }

    public GuiEventListener m_7222_() {
        return focused;
    }

    public void m_7522_(GuiEventListener listener) {
        this.focused = listener;
    }

    // ---- input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.m_6348_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Forwarded for any button and with no dragging flag, whereas the real screen forwards
        // only a left-button drag that began with a click on the focused child.
        return focused != null && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here, but the real Screen closes only when the screen allows
        // closing on Escape; it also moves focus on Tab, which is ignored here.
        if (keyCode == 256) { // Escape
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return true;
    }

    public static boolean m_96637_() {
        // Checks only the Control keys, while the real method checks the Command keys on macOS.
        return held(341) || held(345);
    }

    public static boolean m_96638_() {
        return held(340) || held(344);
    }

    private static boolean held(int keyCode) {
        return InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), keyCode);
    }

    // ---- tooltips

    public void m_96602_(PoseStack pose, Component text, int mouseX, int mouseY) {
        m_96597_(pose, List.of(text), mouseX, mouseY);
    }

    public void m_96597_(PoseStack pose, List<? extends Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        List<String> shown = new ArrayList<>();
        for (Component c : lines) shown.add(c.getString());
        RenderLog.tooltip(shown, pose.screenX(mouseX, mouseY), pose.screenY(mouseX, mouseY));
    }

    public void renderComponentTooltip(PoseStack pose, List<? extends Component> lines, int mouseX, int mouseY, Font font) {
        m_96597_(pose, lines, mouseX, mouseY);
    }

    public List<Component> m_96555_(ItemStack stack) {
        // Always NORMAL, whereas the real screen asks for advanced tooltips when that option is
        // on.
        return stack.m_41651_(f_96541_.f_91074_, TooltipFlag.Default.NORMAL);
    }
}
