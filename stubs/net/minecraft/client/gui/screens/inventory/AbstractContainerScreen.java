// Stand-in for Minecraft 1.18.2 net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen over a menu, centred, with labels and slot tooltips.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    protected int f_97735_;
    protected int f_97736_;
    private Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = new TranslatableComponent("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        // Draws only the background, widgets and labels, while the real screen also draws slot
        // items, the slot highlight and the carried stack.
        m_7286_(pose, partialTick, mouseX, mouseY);
        super.m_6305_(pose, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        for (Slot slot : f_97732_.f_38839_) {
            int sx = f_97735_ + slot.x, sy = f_97736_ + slot.y;
            // Has no active check, while the real screen skips inactive slots when picking the
            // hovered one.
            if (mouseX >= sx - 1 && mouseX < sx + 17 && mouseY >= sy - 1 && mouseY < sy + 17) hoveredSlot = slot;
        }
        pose.m_85836_();
        pose.m_85837_(f_97735_, f_97736_, 0.0);
        m_7027_(pose, mouseX, mouseY);
        pose.m_85849_();
    }

    protected abstract void m_7286_(PoseStack pose, float partialTick, int mouseX, int mouseY);

    protected void m_7027_(PoseStack pose, int mouseX, int mouseY) {
        f_96547_.m_92889_(pose, f_96539_, f_97728_, f_97729_, 0x404040);
        f_96547_.m_92889_(pose, f_169604_, f_97730_, f_97731_, 0x404040);
    }

    /** Tooltip of the item under the mouse, if any. */
    protected void m_7025_(PoseStack pose, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.m_6657_()) {
            m_96597_(pose, m_96555_(hoveredSlot.m_7993_()), mouseX, mouseY);
        }
    }

    /** Runs once per client tick while the screen is open. */
    protected void m_181908_() {}

    @Override
    public final void tick() {
        // Runs unconditionally, whereas the real tick closes the container instead when the player
        // is dead or removed.
        m_181908_();
    }

    /**
     * Closes the screen, then the player's open menu on the server (this JVM's client player is the
     * server's player), as the close packet would.
     */
    @Override
    public void m_7379_() {
        super.m_7379_();
        if (f_96541_.f_91074_ instanceof ServerPlayer player) player.closeContainer();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (f_96541_.f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode))) {
            m_7379_();
        }
        // Hotbar number keys and the drop key do nothing here, unlike the real screen.
        return true;
    }

    public T m_6262_() {
        return f_97732_;
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }
}
