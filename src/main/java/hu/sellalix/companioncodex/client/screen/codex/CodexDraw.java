package hu.sellalix.companioncodex.client.screen.codex;

import com.mojang.blaze3d.vertex.PoseStack;

import iskallia.vault.client.atlas.TextureAtlasRegion;
import iskallia.vault.client.gui.framework.ScreenTextures;
import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;
import iskallia.vault.init.ModTextureAtlases;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * The codex screen's pixel-drawing helpers: thin wrappers over vanilla's
 * {@link GuiComponent} fill/text routines plus the modifier-icon, name,
 * scroll-thumb and XP-bar drawing.
 *
 * <p>No state aside from a small memoized {@link TextureAtlasRegion} cache
 * used by {@link #drawModifierIcon}.
 */
public final class CodexDraw extends GuiComponent {

    private CodexDraw() {}

    /**
     * Hollow rectangle outline drawn as four edge strips. {@code t} is the
     * border thickness in pixels; {@code color} is ARGB.
     */
    public static void drawFrame(PoseStack pose, int x0, int y0, int x1, int y1, int t, int color) {
        // Top and bottom strips take the full width and the side strips run only between them, so
        // no corner pixel is filled twice and translucent colours stay even.
        m_93172_(pose, x0, y0, x1, y0 + t, color);
        m_93172_(pose, x0, y1 - t, x1, y1, color);
        m_93172_(pose, x0, y0 + t, x0 + t, y1 - t, color);
        m_93172_(pose, x1 - t, y0 + t, x1, y1 - t, color);
    }

    /**
     * 1px outline around {@code (x, y, w, h)}.
     */
    public static void drawBorder(PoseStack pose, int x, int y, int w, int h, int color) {
        // These strips overlap at the four corners, unlike drawFrame, so a translucent colour
        // comes out denser there.
        m_93172_(pose, x, y, x + w, y + 1, color);
        m_93172_(pose, x, y + h - 1, x + w, y + h, color);
        m_93172_(pose, x, y, x + 1, y + h, color);
        m_93172_(pose, x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Memoized atlas-region cache for vault modifier icons, keyed by icon id.
     */
    private static final Map<ResourceLocation, TextureAtlasRegion> MODIFIER_REGIONS = new HashMap<>();

    public static TextureAtlasRegion modifierRegion(ResourceLocation icon) {
        // Entries are never evicted. One region per distinct icon id is kept for as long as the
        // class stays loaded.
        return MODIFIER_REGIONS.computeIfAbsent(icon, id -> TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, id));
    }

    /**
     * Draw a vault modifier icon at (x, y) with target pixel size. Uses the
     * game's own {@link TextureAtlasRegion} atlas machinery (PoseStack-scale
     * from the 16x16 source). Draws nothing if the modifier or its icon isn't
     * found; draws a flat placeholder square for a null id or when drawing fails.
     */
    public static void drawModifierIcon(PoseStack pose, ResourceLocation id, int x, int y, int size) {
        try {
            if (id == null) {
                // A null id gets a faint grey square, while a known modifier without an icon draws
                // nothing.
                m_93172_(pose, x, y, x + size, y + size, 0x40666666);
                return;
            }
            VaultModifierRegistry.getOpt(id).ifPresent(mod -> {
                Optional<ResourceLocation> iconRl = mod.getIcon();
                if (!iconRl.isPresent()) return;
                // Icons are 16px at source, so size 8 scales by 0.5 and size 32 by 2.
                float scale = size / 16.0f;
                pose.m_85836_();
                pose.m_85837_(x, y, 0.0D);
                pose.m_85841_(scale, scale, 1.0f);
                try {
                    CodexDraw.modifierRegion(iconRl.get()).blit(pose, 0, 0, 0);
                } finally {
                    pose.m_85849_();
                }
            });
        } catch (Throwable ignored) {
            // Drawing failed — show placeholder block.
            m_93172_(pose, x, y, x + size, y + size, 0x40883333);
        }
    }

    /** Plain (un-shadowed) string. */
    public static void drawString(Font font, PoseStack pose, String s, int x, int y, int color) {
        font.m_92883_(pose, s, x, y, color);
    }

    /**
     * Truncate {@code s} to fit within {@code maxWidth} pixels and draw starting
     * at {@code x}. Returns the width actually consumed (so callers can chain).
     */
    public static int drawClippedString(Font font, PoseStack pose, String s, int x, int y, int maxWidth, int color) {
        // A string that fits is drawn whole. Otherwise it is trimmed one character per pass, so the
        // cost grows with how far it overflows, and drawn with the ellipsis its width was measured with.
        if (font.m_92895_(s) > maxWidth) {
            while (s.length() > 0 && font.m_92895_(s + "\u2026") > maxWidth && s.length() > 1) {
                s = s.substring(0, s.length() - 1);
            }
            s = s + "\u2026";
        }
        font.m_92883_(pose, s, x, y, color);
        return font.m_92895_(s);
    }

    /** Smallest scale a companion name is shrunk to before it gets truncated. */
    static final float NAME_MIN_SCALE = 0.7f;

    /**
     * Draw a companion's name left-aligned at {@code (x, y)} within
     * {@code maxWidth} pixels:
     * <ol>
     *   <li>If the name fits at base scale, draw it as-is.</li>
     *   <li>Otherwise, scale it down (no further than {@link #NAME_MIN_SCALE}),
     *       vertically centred on the base line height.</li>
     *   <li>If it still does not fit at that scale, cut it and append an
     *       ellipsis.</li>
     * </ol>
     * Returns the width actually consumed (post-scale, at most {@code maxWidth})
     * so callers can chain layout.
     */
    public static int drawCompanionName(Font font, PoseStack pose, String name,
                                        int x, int y, int maxWidth, int color) {
        if (maxWidth <= 0) return 0;
        int fullW = font.m_92895_(name);
        if (fullW <= maxWidth) {
            font.m_92883_(pose, name, x, y, color);
            return fullW;
        }
        // The scale needed to fit, floored at NAME_MIN_SCALE. fullW 120 in maxWidth 90 gives 0.75;
        // fullW 200 gives 0.45, raised to 0.7.
        float scale = Math.max(NAME_MIN_SCALE, (float) maxWidth / fullW);
        // Budget in unscaled font pixels at that scale. maxWidth 90 at scale 0.7 allows 128.
        int rawBudget = (int) Math.floor(maxWidth / scale);
        String shown = name;
        if (font.m_92895_(shown) > rawBudget) {
            // Keeps at least one character before the ellipsis, however narrow the budget.
            while (shown.length() > 1 && font.m_92895_(shown + "\u2026") > rawBudget) {
                shown = shown.substring(0, shown.length() - 1);
            }
            shown = shown + "\u2026";
        }
        // Centres the shrunk text on the 9px base line height. At scale 0.7 the offset is
        // round(1.35), which is 1.
        int yOff = Math.round((9f - 9f * scale) / 2f);
        pose.m_85836_();
        pose.m_85837_(x, y + yOff, 0.0D);
        pose.m_85841_(scale, scale, 1f);
        font.m_92883_(pose, shown, 0f, 0f, color);
        pose.m_85849_();
        // Capped at maxWidth because rounding the scaled width can overshoot by a pixel.
        return Math.min(maxWidth, Math.round(font.m_92895_(shown) * scale));
    }

    /**
     * Raised Minecraft-style scroll thumb — full 3D bevel + centre grip lines.
     * {@code state}: 0 = normal, 1 = hover, 2 = held.
     */
    public static void drawRaisedThumb(PoseStack pose, int x, int y, int w, int h, int state) {
        int body;
        int hi;
        int lo;
        int grip;
        switch (state) {
            case 1: // hover — brighter face
                body = 0xffd6d6d6; hi = 0xffffffff; lo = 0xff666666; grip = 0xff9b9b9b; break;
            case 2: // held — inverted (sunken look = active grab)
                body = 0xffb0b0b0; hi = 0xff555555; lo = 0xffffffff; grip = 0xff777777; break;
            default: // normal
                body = 0xffc6c6c6; hi = 0xffffffff; lo = 0xff555555; grip = 0xff8b8b8b; break;
        }
        m_93172_(pose, x, y, x + w, y + h, body);          // face
        m_93172_(pose, x, y, x + w, y + 1, hi);            // light top
        m_93172_(pose, x, y, x + 1, y + h, hi);            // light left
        m_93172_(pose, x, y + h - 1, x + w, y + h, lo);    // shadow bottom
        m_93172_(pose, x + w - 1, y, x + w, y + h, lo);    // shadow right
        // Three centre grip lines — only drawn on thumbs at least 12 px tall.
        if (h >= 12) {
            int gx0 = x + 2, gx1 = x + w - 2;
            // Starts 2px above the middle so the 1px lines at gy, gy+2 and gy+4 sit around the
            // centre.
            int gy = y + h / 2 - 2;
            for (int k = 0; k < 3; k++) {
                m_93172_(pose, gx0, gy + k * 2, gx1, gy + k * 2 + 1, grip);
            }
        }
    }

    /**
     * The vault's own companion-level XP bar ({@code COMPANION_HOME_XP_BAR}),
     * filled with {@code COMPANION_HOME_XP_BAR_PROGRESS} sliced at the progress
     * fraction. Background draws at its native {@code width() × height()}; the
     * fill is re-blit from the progress atlas sprite with its U range cut at the
     * fraction so the slice boundary is clean, not stretched.
     */
    public static void drawVaultXpBar(PoseStack pose, int x, int y, float frac) {
        TextureAtlasRegion bg = ScreenTextures.COMPANION_HOME_XP_BAR;
        TextureAtlasRegion fg = ScreenTextures.COMPANION_HOME_XP_BAR_PROGRESS;
        int w = bg.width(), h = bg.height();
        bg.blit(pose, x, y, 0, w, h);
        // Out-of-range fractions are clamped, so callers may pass raw ratios.
        frac = Math.max(0f, Math.min(1f, frac));
        // The fill width comes from the progress sprite's own width, e.g. 100px at 0.374 gives 37.
        int fillW = Math.round(fg.width() * frac);
        if (fillW > 0) {
            // Recomputed from the rounded pixel width so the U range covers exactly the pixels
            // drawn and the texture is not stretched.
            float pf = fillW / (float) fg.width();
            TextureAtlasSprite sprite = fg.getSprite();
            fg.blit(pose, x, y, 0, fillW, fg.height(),
                    sprite.m_118409_(), fg.getU1(pf),
                    sprite.m_118411_(), sprite.m_118412_());
        }
    }

    /**
     * Shadowed white text scaled 0.5×, right-aligned to the bottom-right of a
     * {@code size}px slot and drawn in front of it (z 200).
     */
    public static void drawSmallTag(Font font, PoseStack pose, int x, int y, int size, String text) {
        pose.m_85836_();
        // The text is drawn at half size, so only half its measured width is subtracted to
        // right-align it. z 200 puts it in front of the slot.
        pose.m_85837_(x + size - font.m_92895_(text) * 0.5f, y + size - 4, 200.0D);
        pose.m_85841_(0.5f, 0.5f, 1f);
        font.m_92750_(pose, text, 0f, 0f, 0xFFFFFFFF);
        pose.m_85849_();
    }

}
