// Stand-in for Vault Hunters iskallia.vault.client.render.hud.module.AbstractHudModule: a HUD module with id, position, scale and settings.
package iskallia.vault.client.render.hud.module;

import iskallia.vault.client.render.HudPosition;
import iskallia.vault.client.render.hud.module.context.ModuleRenderContext;
import iskallia.vault.client.render.hud.module.settings.ModuleSetting;
import iskallia.vault.util.Alignment;

import java.util.List;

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

    /** Draws the module. */
    public void render(T context) {
        renderModule(context);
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
