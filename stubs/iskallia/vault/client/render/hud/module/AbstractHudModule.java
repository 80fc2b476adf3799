// Stand-in for Vault Hunters iskallia.vault.client.render.hud.module.AbstractHudModule: a HUD module with id, position, scale and settings, drawn at its position and scale.
package iskallia.vault.client.render.hud.module;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import iskallia.vault.client.render.HudPosition;
import iskallia.vault.client.render.hud.module.context.ModuleRenderContext;
import iskallia.vault.client.render.hud.module.settings.ModuleSetting;
import iskallia.vault.util.Alignment;

import java.util.List;

import net.minecraft.client.Minecraft;

public abstract class AbstractHudModule<T extends ModuleRenderContext> {
    private final String id;
    private final String name;
    private final String description;

    protected AbstractHudModule(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Draws the module: its anchor point (getAnchorPoint of its scaled box) is placed at its position
     * (the screen anchor plus the offset in GUI px), then it draws at its scale.
     */
    public void render(T context) {
        PoseStack pose = context.getPoseStack();
        Window window = Minecraft.m_91087_().m_91268_();
        HudPosition position = getPosition();
        Alignment anchor = getAnchorPoint();
        float scale = getScale();
        float x = part(position.getScreenAnchor().getHorizontal()) * window.guiScaledWidth() + position.getOffsetX()
                - part(anchor.getHorizontal()) * baseWidth(context) * scale;
        float y = part(position.getScreenAnchor().getVertical()) * window.guiScaledHeight() + position.getOffsetY()
                - part(anchor.getVertical()) * baseHeight(context) * scale;
        pose.m_85836_();
        pose.m_85837_(x, y, 0);
        pose.m_85841_(scale, scale, 1F);
        renderModule(context);
        pose.m_85849_();
    }

    private static float part(Alignment.Horizontal h) {
        return h == Alignment.Horizontal.LEFT ? 0F : h == Alignment.Horizontal.CENTER ? 0.5F : 1F;
    }

    private static float part(Alignment.Vertical v) {
        return v == Alignment.Vertical.TOP ? 0F : v == Alignment.Vertical.MIDDLE ? 0.5F : 1F;
    }

    protected abstract void renderModule(T context);

    protected abstract int baseWidth(T context);

    protected abstract int baseHeight(T context);

    public abstract HudPosition getPosition();

    public abstract void setPosition(HudPosition position);

    public float getScale() {
        return 1.0F;
    }

    public void resetToDefaultPosition() {
    }

    protected Alignment getAnchorPoint() {
        return new Alignment(Alignment.Horizontal.LEFT, Alignment.Vertical.TOP);
    }

    public List<ModuleSetting> getSettings() {
        return List.of();
    }
}
