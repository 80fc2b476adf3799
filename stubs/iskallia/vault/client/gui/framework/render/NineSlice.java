// Stand-in for Vault Hunters iskallia.vault.client.gui.framework.render.NineSlice: stretchable nine-slice textures; drawing does nothing.
package iskallia.vault.client.gui.framework.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.resources.ResourceLocation;

public class NineSlice {
    /** A nine-slice texture region. */
    public static class TextureRegion {
        private final ResourceLocation id;

        public TextureRegion(ResourceLocation id) {
            this.id = id;
        }

        public ResourceLocation getId() {
            return id;
        }

        public void blit(PoseStack poseStack, int x, int y, int z, int width, int height) {
        }
    }
}
