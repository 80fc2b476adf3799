// Stand-in for Vault Hunters iskallia.vault.client.render.hud.module.context.ModuleRenderContext: what a HUD module draws with.
package iskallia.vault.client.render.hud.module.context;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModuleRenderContext {
    private final PoseStack poseStack;
    private final boolean editing;

    public ModuleRenderContext(PoseStack poseStack, boolean editing) {
        this.poseStack = poseStack;
        this.editing = editing;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** True while the HUD layout editor is open. */
    public boolean isEditing() {
        return editing;
    }
}
