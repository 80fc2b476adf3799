// Stand-in for Vault Hunters iskallia.vault.client.gui.framework.ScreenTextures: the named GUI textures the mod draws with.
package iskallia.vault.client.gui.framework;

import iskallia.vault.client.atlas.TextureAtlasRegion;
import iskallia.vault.client.gui.framework.render.NineSlice;
import iskallia.vault.init.ModTextureAtlases;

import net.minecraft.resources.ResourceLocation;

public class ScreenTextures {
    public static final NineSlice.TextureRegion BUTTON_EMPTY_PURPLE = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_purple"));
    public static final NineSlice.TextureRegion BUTTON_EMPTY_PURPLE_HOVER = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_purple_hover"));
    public static final NineSlice.TextureRegion BUTTON_EMPTY_PURPLE_DISABLED = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_purple_disabled"));
    public static final NineSlice.TextureRegion BUTTON_EMPTY_GREEN = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_green"));
    public static final NineSlice.TextureRegion BUTTON_EMPTY_GREEN_HOVER = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_green_hover"));
    public static final NineSlice.TextureRegion BUTTON_EMPTY_GREEN_DISABLED = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_green_disabled"));
    public static final NineSlice.TextureRegion BUTTON_EMPTY_RED = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_red"));
    public static final NineSlice.TextureRegion BUTTON_EMPTY_RED_HOVER = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_red_hover"));
    public static final NineSlice.TextureRegion BUTTON_EMPTY_RED_DISABLED = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/button_empty_red_disabled"));
    public static final NineSlice.TextureRegion DEFAULT_WINDOW_BACKGROUND = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/default_window_background"));
    public static final NineSlice.TextureRegion INSET_GREY_BACKGROUND = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/inset_grey_background"));
    public static final NineSlice.TextureRegion INSET_BLACK_BACKGROUND = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/inset_black_background"));
    public static final NineSlice.TextureRegion INSET_DARK_GREY_BACKGROUND = new NineSlice.TextureRegion(new ResourceLocation("the_vault", "gui/inset_dark_grey_background"));
    public static final TextureAtlasRegion COMPANION_HOME_XP_BAR = new TextureAtlasRegion(ModTextureAtlases.SCREEN, new ResourceLocation("the_vault", "gui/companion_home_xp_bar"), 100, 5);
    public static final TextureAtlasRegion COMPANION_HOME_XP_BAR_PROGRESS = new TextureAtlasRegion(ModTextureAtlases.SCREEN, new ResourceLocation("the_vault", "gui/companion_home_xp_bar_progress"), 100, 5);
    public static final TextureAtlasRegion COMPANION_COOLDOWN_ICON = new TextureAtlasRegion(ModTextureAtlases.SCREEN, new ResourceLocation("the_vault", "gui/companion_cooldown_icon"), 9, 9);
    public static final TextureAtlasRegion INSET_ITEM_SLOT_BACKGROUND = new TextureAtlasRegion(ModTextureAtlases.SCREEN, new ResourceLocation("the_vault", "gui/inset_item_slot_background"), 18, 18);
    public static final TextureAtlasRegion CYCLE = new TextureAtlasRegion(ModTextureAtlases.SCREEN, new ResourceLocation("the_vault", "gui/cycle"), 16, 16);
    public static final TextureAtlasRegion CYCLE_HIGHLIGHT = new TextureAtlasRegion(ModTextureAtlases.SCREEN, new ResourceLocation("the_vault", "gui/cycle_highlight"), 16, 16);
}
