// Stand-in for Vault Hunters iskallia.vault.client.atlas.TextureAtlasRegion: a sprite in a texture atlas; drawing does nothing.
package iskallia.vault.client.atlas;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlasRegion {
    private final ResourceLocation atlas;
    private final ResourceLocation id;
    private final int width;
    private final int height;

    public TextureAtlasRegion(ResourceLocation atlas, ResourceLocation id, int width, int height) {
        this.atlas = atlas;
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public static TextureAtlasRegion of(ResourceLocation atlas, ResourceLocation id) {
        return new TextureAtlasRegion(atlas, id, 16, 16);
    }

    public ResourceLocation getAtlas() {
        return atlas;
    }

    public ResourceLocation getId() {
        return id;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public TextureAtlasSprite getSprite() {
        // Builds a fresh sprite on every call instead of fetching this region's sprite from its
        // atlas, as the mod's real region does.
        return new TextureAtlasSprite();
    }

    /** The sprite's U at a fraction of its width (the whole atlas is one sprite here: 0..1). */
    public float getU1(float fraction) {
        return fraction;
    }

    public void blit(PoseStack poseStack, int x, int y, int z) {
    }

    public void blit(PoseStack poseStack, int x, int y, int z, int width, int height) {
    }

    public void blit(PoseStack poseStack, int x, int y, int z, int width, int height, float u0, float u1, float v0, float v1) {
    }
}
