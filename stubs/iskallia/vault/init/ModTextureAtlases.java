// Stand-in for Vault Hunters iskallia.vault.init.ModTextureAtlases: ids of the mod's texture atlases.
package iskallia.vault.init;

import net.minecraft.resources.ResourceLocation;

public class ModTextureAtlases {
    public static final ResourceLocation MODIFIERS = new ResourceLocation("the_vault", "textures/atlas/modifiers.png");
    public static final ResourceLocation SCREEN = new ResourceLocation("the_vault", "textures/atlas/screen.png");
}
