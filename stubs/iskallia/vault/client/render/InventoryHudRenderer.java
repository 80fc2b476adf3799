// Stand-in for Vault Hunters iskallia.vault.client.render.InventoryHudRenderer: the list of HUD modules, built by initModules, and their drawing.
package iskallia.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import iskallia.vault.client.render.hud.module.AbstractHudModule;
import iskallia.vault.client.render.hud.module.context.ModuleRenderContext;

import java.util.ArrayList;
import java.util.List;

public class InventoryHudRenderer {
    private static final List<AbstractHudModule<?>> MODULES = new ArrayList<>();
    private static boolean initialized;

    public static List<AbstractHudModule<?>> getModules() {
        return MODULES;
    }

    /** Builds the module list. Vault Hunters' own modules are not stood in for, so it starts empty. */
    public static void initModules() {
        initialized = true;
        MODULES.clear();
    }

    /** Host: draws every module once (building the list on first use). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void render(PoseStack poseStack, boolean editing) {
        if (!initialized) initModules();
        ModuleRenderContext context = new ModuleRenderContext(poseStack, editing);
        for (AbstractHudModule module : MODULES) {
            module.render(context);
        }
    }
}
