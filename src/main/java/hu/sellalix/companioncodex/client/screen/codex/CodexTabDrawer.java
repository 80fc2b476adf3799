/*
 * Draws a slide-out column of companion tabs beside the codex GUI, with a small handle next to it.
 * Each frame, advanceAndReveal steps the easing and reports the revealed width, then
 * renderTabDrawer paints the handle, the rows, the item badges and the scrollbar. Both methods
 * read and write the shared CodexDrawerState. The render pass clears and rebuilds its handle,
 * drawer, bar and thumb rectangles and its hitboxes, and clamps its scroll, so those values hold
 * only after a render. When guiLeft leaves no room for the drawer outside the GUI, the drawer
 * opens inside it without animating.
 */
package hu.sellalix.companioncodex.client.screen.codex;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import hu.sellalix.companioncodex.client.screen.CompanionCodexScreen;

import iskallia.vault.client.gui.framework.ScreenTextures;
import iskallia.vault.client.gui.framework.render.NineSlice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public final class CodexTabDrawer extends GuiComponent {

    /**
     * Smallest scrollbar thumb height in px, so a long tab list still leaves a thumb of usable
     * size.
     */
    public static final int MIN_THUMB_H = 16;
    /**
     * Passed to state.advanceAnim on every call as the length of the open or close animation.
     */
    private static final float ANIM_SECONDS = 0.16F;

    // Owner screen + the drawer state it drives (mutated during render).
    private final CompanionCodexScreen screen;
    private final CodexDrawerState state;

    public CodexTabDrawer(CompanionCodexScreen screen, CodexDrawerState state) {
        this.screen = screen;
        this.state = state;
    }

    public CodexDrawerState state() { return state; }

    /** Panel width for the current tab count, including the scrollbar gutter when needed. */
    private int panelWidth() {
        int contentH = state.contentHeight(20);
        int panelH = Math.min(screen.drawerViewH(), contentH);
        int barW = contentH > panelH ? 8 : 0;
        return 32 - 8 + barW;
    }

    /**
     * Advances the ease animation for this tick and returns how many px of the
     * panel's width are revealed. Does not draw; the drawer paints later in
     * {@link #renderTabDrawer}.
     */
    public int advanceAndReveal() {
        // With no tabs, the drawer is closed and the animation settled, and nothing is revealed.
        if (state.isEmpty()) { state.closeIfEmpty(); state.settle(); return 0; }
        state.advanceAnim(ANIM_SECONDS);
        // Sliding needs guiLeft ≥ 42, which leaves room for the 10 px handle and the 32 px panel
        // to its left. Otherwise the reveal jumps straight between 0 and 1 following the open
        // flag.
        boolean slideOut = screen.guiLeft() - 10 - 32 >= 0;
        float anim = slideOut
            ? smoothstep(state.anim)
            : (state.open ? 1f : 0f);
        // For example, a 24 px panel at eased value 0.5 reveals 12 px.
        return Math.round(panelWidth() * anim);
    }

    /**
     * Clamped ease-in-out curve 3t² − 2t³: 0.25 maps to 0.15625 and 0.5 maps to 0.5, so the slide
     * starts and ends slowly.
     */
    private static float smoothstep(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return t * t * (3f - 2f * t);
    }

    /**
     * Draws the tab drawer on top: the vertical handle tab, plus the slide-out
     * panel while open/animating.
     */
    public void renderTabDrawer(PoseStack pose, int mouseX, int mouseY) {
        try { Minecraft.m_91087_().m_91269_().m_110104_().m_109911_(); }
        catch (Throwable ignored) {}

        // Hit lists and drawer bounds are rebuilt every frame. The value -1 marks that no drawer
        // is shown, and it stays -1 when an early return below skips the panel.
        state.hitboxes.clear();
        state.hitTargets.clear();
        state.drawerL = state.drawerT = state.drawerR = state.drawerB = -1;

        if (state.isEmpty()) { state.clearAllRects(); state.closeIfEmpty(); state.settle(); return; }
        // A hidden handle clears every rectangle, so no stale bounds from an earlier frame
        // survive.
        if (state.handleHidden()) { state.clearAllRects(); return; }

        int guiTop = screen.guiTop();
        int drawerTop = guiTop + 36;
        int rowH = 20;
        int viewH = screen.drawerViewH();

        // Example: 10 tabs give contentH 200. With viewH 150, panelH is 150, a scrollbar appears
        // and panelW becomes 32.
        int contentH = state.entries.size() * rowH;
        int panelH = Math.min(viewH, contentH);
        boolean hasScrollbar = contentH > panelH;
        int barW = hasScrollbar ? 8 : 0;
        int tabBodyW = 32 - 8;
        int panelW = tabBodyW + barW;
        int guiLeft = screen.guiLeft();
        boolean slideOut = guiLeft - 10 - 32 >= 0;
        float anim = slideOut
            ? smoothstep(state.anim)
            : (state.open ? 1f : 0f);
        int shownW = Math.round(panelW * anim);
        // When sliding, the 10 px handle sits left of guiLeft and moves further out by
        // groupReveal. Otherwise it sits 1 px inside the GUI's left edge.
        int hx = slideOut ? (guiLeft - state.groupReveal - 10)
                          : (slideOut ? (guiLeft - 10)
                                      : (guiLeft + 1));
        int hy = state.handleTop(drawerTop);
        state.handleL = hx; state.handleT = hy;
        state.handleR = hx + 10;
        state.handleB = hy + 30;
        boolean handleHot = CodexCompanionText.inBox(mouseX, mouseY,
            state.handleL, state.handleT, state.handleR, state.handleB);

        pose.m_85836_();
        pose.m_85837_(0.0, 0.0, 200.0);
        NineSlice.TextureRegion htex = state.handleTexture(handleHot);
        htex.blit(pose, state.handleL, state.handleT, 0, 10, 30);
        String chev = state.handleGlyph(slideOut);
        // Centres the glyph in the 10×30 handle: vertically (30 − 8) / 2 = 11 px down.
        screen.drawString(pose, chev,
            state.handleL + (10 - screen.font().m_92895_(chev)) / 2,
            state.handleT + (30 - 8) / 2, 0xFFFFFFFF);
        pose.m_85849_();

        // Closed and fully retracted: only the handle is drawn, the panel rectangles are cleared
        // and the handle tooltip is shown on hover.
        if (!state.open && anim <= 0.001F) {
            state.clearPanelRects();
            if (handleHot)
                screen.tooltip(pose, new TextComponent(state.handleTooltip()).m_130940_(ChatFormatting.WHITE), mouseX, mouseY);
            return;
        }

        // Outside the GUI, the panel's right edge lines up with guiLeft. Inside, it starts 7 px
        // in.
        int drawerLeft = slideOut ? (guiLeft - panelW) : (guiLeft + 7);
        // While sliding, only the strip from guiLeft − shownW to the right edge is exposed. The
        // panel itself is always drawn at its full position and clipped to that strip.
        int revealLeft = slideOut && anim < 1f ? (guiLeft - shownW) : drawerLeft;

        state.drawerL = drawerLeft;
        state.drawerT = drawerTop;
        state.drawerR = drawerLeft + panelW;
        state.drawerB = drawerTop + panelH;

        // For example, 200 of content in a 150 view allows scroll 0 to 50. The clamp also catches
        // a list that shrank since the last frame.
        int maxTabScroll = Math.max(0, contentH - panelH);
        if (state.scroll > maxTabScroll) state.scroll = maxTabScroll;
        if (state.scroll < 0) state.scroll = 0;

        pose.m_85836_();
        pose.m_85837_(0.0, 0.0, 200.0);
        // The items() field f_115093_ is set to 150 for the tab icons and restored in the finally
        // block.
        float prevItemZ = screen.items().f_115093_;
        screen.items().f_115093_ = 150f;
        boolean clipped = false;
        try {
            double gs = Minecraft.m_91087_().m_91268_().m_85449_();
            int scrH = Minecraft.m_91087_().m_91268_().m_85442_();
            // The rectangle is scaled by gs, and y counts up from the window bottom. With gs 2,
            // scrH 480 and drawerB 186, the bottom edge lands at 480 − 372 = 108.
            com.mojang.blaze3d.systems.RenderSystem.m_69488_(
                (int) (revealLeft * gs), (int) (scrH - state.drawerB * gs),
                (int) Math.max(0.0, (state.drawerR - revealLeft) * gs), (int) (panelH * gs));
            // Set only after the call succeeds, so the finally block calls m_69471_ only when this
            // call went through.
            clipped = true;
        } catch (Throwable ignored) {}
        CodexTabs.Tab hitTt = null;
        int hitRowY0 = 0;
        try {
            ScreenTextures.INSET_GREY_BACKGROUND.blit(pose, state.drawerL, state.drawerT,
                    0, panelW, panelH);

            List<int[]> deferredBadges = new ArrayList<>();
            List<ResourceLocation> deferredBadgeIds = new ArrayList<>();
            for (int i = 0; i < state.entries.size(); i++) {
                int rowY = state.drawerT + i * rowH - state.scroll;
                // Skips rows that lie wholly above or below the panel. Partly visible rows are
                // drawn, and their highlight and hitbox are clamped to the panel.
                if (rowY + rowH <= state.drawerT || rowY >= state.drawerB) continue;
                CodexTabs.Tab tab = state.entries.get(i);
                boolean active = tab.id().equals(state.activeId);
                // Icons are centred in the 24 px column left of the gutter: (24 − 16) / 2 puts
                // them 4 px in.
                int tiW = panelW - barW;
                int iconX = state.drawerL + (tiW - 16) / 2;
                int iconY = rowY + 2;
                int roy = Math.max(rowY, state.drawerT);
                // Ending at rowY + 19 leaves a 1 px gap between the highlights of neighbouring
                // rows.
                int rby = Math.min(rowY + rowH - 1, state.drawerB);
                if (rby > roy) {
                    if (active) {
                        m_93172_(pose, state.drawerL + 1, roy, state.drawerR - 1, rby, 0x55FFD070);
                        // The active tab gets a translucent fill plus a solid 1 px accent bar on
                        // its left edge.
                        m_93172_(pose, state.drawerL, roy, state.drawerL + 1, rby, 0xFFFFC94D);
                    } else if (CodexCompanionText.inBox(mouseX, mouseY, state.drawerL, roy, state.drawerR, rby)) {
                        m_93172_(pose, state.drawerL + 1, roy, state.drawerR - 1, rby, 0x33FFFFFF);
                    }
                }
                switch (tab.iconKind()) {
                    case GLYPH -> {
                        String g = tab.glyph();
                        screen.drawString(pose, g, state.drawerL + (tiW - screen.font().m_92895_(g)) / 2,
                                iconY + 4, active ? 0xFFFFC94D : 0xFFB9AE93);
                    }
                    case MODIFIER -> screen.drawModifierIconBare(pose, tab.modifier(),
                            iconX, iconY, 16);
                    case STACK -> {
                        RenderSystem.m_69482_();
                        screen.items().m_115218_(tab.stack(), iconX, iconY);
                    }
                    case STACK_BADGE -> {
                        RenderSystem.m_69482_();
                        screen.items().m_115218_(tab.stack(), iconX, iconY);
                        if (tab.modifier() != null) {
                            // Badge positions and ids are stored in two parallel lists with the
                            // same index, and drawn after the loop.
                            deferredBadges.add(new int[] { iconX, iconY });
                            deferredBadgeIds.add(tab.modifier());
                        }
                    }
                }
                // Hitboxes are added only when the drawer is fully open, so mid-animation the
                // lists stay empty. The index of each hitbox matches its entry in hitTargets.
                if (anim >= 0.999F) {
                    state.hitboxes.add(new int[] { state.drawerL,
                            Math.max(rowY, state.drawerT),
                            state.drawerR, Math.min(rowY + rowH - 1, state.drawerB) });
                    state.hitTargets.add(tab);
                }
                // The hover test runs at any reveal, but the row tooltip further down also
                // requires a full reveal.
                int[] hb = new int[] { state.drawerL,
                        Math.max(rowY, state.drawerT),
                        state.drawerR, Math.min(rowY + rowH - 1, state.drawerB) };
                if (CodexCompanionText.inBox(mouseX, mouseY, hb[0], hb[1], hb[2], hb[3])) {
                    hitTt = tab; hitRowY0 = rowY;
                }
            }

            // Badges are drawn after all items so they sit above the item icons.
            if (!deferredBadges.isEmpty()) {
                pose.m_85836_();
                pose.m_85837_(0.0, 0.0, 100.0);
                // Each 6 px badge sits in the icon's bottom-right corner, at iconX + 10 and iconY
                // + 10.
                final int BS = 6;
                for (int i = 0; i < deferredBadges.size(); i++) {
                    int[] at = deferredBadges.get(i);
                    screen.drawModifierIconBare(pose, deferredBadgeIds.get(i),
                            at[0] + 16 - BS, at[1] + 16 - BS, BS);
                }
                pose.m_85849_();
            }

            if (hasScrollbar) {
                state.barL = state.drawerR - 8;
                state.barT = state.drawerT; state.barR = state.drawerR; state.barB = state.drawerB;

                // Thumb height is proportional to the visible share of the content: 150 × 150 /
                // 200 = 112 px. Thumb travel is then (150 − 112) × scroll / 50, so scroll 25 gives
                // 19 px.
                int thumbH = Math.max(MIN_THUMB_H, panelH * panelH / contentH);
                // The long cast keeps the product from overflowing int, and Math.max(1, …) keeps
                // the divisor nonzero.
                int thumbT = state.drawerT + (int) ((long) (panelH - thumbH) * state.scroll
                        / Math.max(1, maxTabScroll));
                state.thumbT = thumbT; state.thumbB = thumbT + thumbH;
                boolean thumbHot = CodexCompanionText.inBox(mouseX, mouseY, state.barL, state.thumbT, state.barR, state.thumbB);
                ScreenTextures.INSET_BLACK_BACKGROUND.blit(pose, state.barL, state.barT,
                        0, 8, panelH);
                screen.drawRaisedThumb(pose, state.barL, state.thumbT, 8,
                        thumbH, state.scrollbarDragging ? 2 : thumbHot ? 1 : 0);
            } else {
                // Without a scrollbar, the bar and thumb rectangles are reset and any drag in
                // progress is dropped.
                state.barL = state.barT = state.barR = state.barB = -1;
                state.thumbT = state.thumbB = -1;
                state.scrollbarDragging = false;
            }
            try { Minecraft.m_91087_().m_91269_().m_110104_().m_109911_(); }
            catch (Throwable ignored) {}
        } finally {
            // Runs even if drawing throws, so the item z field and the pose always return to their
            // earlier values.
            if (clipped) { try { com.mojang.blaze3d.systems.RenderSystem.m_69471_(); } catch (Throwable ignored) {} }
            screen.items().f_115093_ = prevItemZ; pose.m_85849_();
        }
        // The handle tooltip takes precedence over any row tooltip.
        if (handleHot) {
            screen.tooltip(pose, new TextComponent(state.handleTooltip()).m_130940_(ChatFormatting.WHITE), mouseX, mouseY);
            return;
        }
        if (hitTt != null && anim >= 0.999F) {
            // The row tooltip is placed 8 px left of the panel's right edge, near the hovered row.
            int ttx = state.drawerR + 4 - 12;
            int tty = hitRowY0 + (rowH - screen.font().f_92710_) / 2 + 12;
            screen.tooltip(pose, new TextComponent(hitTt.label()).m_130940_(ChatFormatting.WHITE), ttx, tty);
        }
    }

}
