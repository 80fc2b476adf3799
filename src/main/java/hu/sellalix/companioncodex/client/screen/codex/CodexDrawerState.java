package hu.sellalix.companioncodex.client.screen.codex;

import iskallia.vault.client.gui.framework.ScreenTextures;
import iskallia.vault.client.gui.framework.render.NineSlice;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared per-instance state for the codex's two slide-out side drawers — the
 * <b>Filters</b> drawer and the <b>Saved parties</b> drawer.
 *
 * <p>Both drawers are structurally identical (a handle tab, a scrollable entry
 * panel, a draggable scrollbar, and a group-selection-overrides-handle
 * behaviour), so they share this state + slide math. Both instances start
 * closed; they differ only in kind, label, handle offset, minimum entry count
 * and handle textures.
 *
 * <p>No panel references — pure state plus slide-layout math.
 */
public final class CodexDrawerState {

    /** Which drawer this state models. */
    public enum Kind { FILTER, PARTY }

    // ---------------- Static (set once in the factories) ----------------

    public final Kind kind;
    /** Handle tooltip (when no group is selected). */
    public final String label;
    /** Vertical offset (px) from the panel column top where the handle sits. */
    public final int handleYOffset;
    /** Minimum entry count at which the drawer is not empty (2 for filters, 1 for parties). */
    public final int minEntries;

    // ---------------- Handle textures ----------------

    private final NineSlice.TextureRegion handleIdle;
    private final NineSlice.TextureRegion handleHover;

    // ---------------- Drawer contents ----------------

    /** Current entries for the drawer; replaced wholesale. */
    public List<CodexTabs.Tab> entries = List.of();
    /** Currently-active option in the drawer. */
    public String activeId = null;

    // ---------------- Open / animation / scroll ----------------

    public boolean open = false;
    /**
     * Pixel offset into the rows, kept within 0..maxScroll by clampScroll.
     */
    public int scroll = 0;
    /**
     * Slide progress 0..1 (1=open). Tweened toward {@code open} via
     * {@link #advanceAnim(float)} so the drawer slides out smoothly instead of popping.
     */
    public float anim = 0f;
    /**
     * 0 means no timestamp yet. settle() resets it so the next advance only records the time.
     */
    private long animLastMs = 0L;

    // ---------------- Drawer panel rect (only valid while open) ----------------

    public int drawerL = -1, drawerT = -1, drawerR = -1, drawerB = -1;
    /** Handle tab rect in screen coords. */
    public int handleL = -1, handleT = -1, handleR = -1, handleB = -1;
    /** Scrollbar rect/thumb (only valid while open + overflowing). */
    public int barL = -1, barT = -1, barR = -1, barB = -1, thumbT = -1, thumbB = -1;
    /** True mid-drag (thumb latched on press). */
    public boolean scrollbarDragging = false;
    /** Cursor offset within the thumb captured on press so it tracks 1:1 (no grab-teleport). */
    public int dragGrab = 0;

    // ---------------- Group-selection lock ----------------

    public int groupReveal = 0;
    public boolean groupActive = false;
    /** While set, the handle is hidden unless this drawer's group is active. */
    public boolean groupBusy = false;

    // ---------------- Hit-tracking ----------------

    public final List<int[]> hitboxes = new ArrayList<>();
    public final List<CodexTabs.Tab> hitTargets = new ArrayList<>();

    private CodexDrawerState(Kind kind, String label, int handleYOffset, int minEntries,
                             NineSlice.TextureRegion handleIdle, NineSlice.TextureRegion handleHover) {
        this.kind = kind;
        this.label = label;
        this.handleYOffset = handleYOffset;
        this.minEntries = minEntries;
        this.handleIdle = handleIdle;
        this.handleHover = handleHover;
    }

    // ============================================================
    // Factories
    // ============================================================

    /** A fresh FILTER drawer — closed, purple handle. */
    public static CodexDrawerState filters() {
        return new CodexDrawerState(Kind.FILTER, "Filters", 0, 2,
                ScreenTextures.BUTTON_EMPTY_PURPLE, ScreenTextures.BUTTON_EMPTY_PURPLE_HOVER);
    }

    /**
     * A fresh PARTY drawer — closed, green handle, with the handle offset down
     * by the given height plus gap.
     */
    public static CodexDrawerState parties(int barBtnH, int gap) {
        // The filters handle sits at offset 0, so this handle lands one button height plus the gap
        // below it.
        return new CodexDrawerState(Kind.PARTY, "Saved parties", barBtnH + gap, 1,
                ScreenTextures.BUTTON_EMPTY_GREEN, ScreenTextures.BUTTON_EMPTY_GREEN_HOVER);
    }

    // ============================================================
    // Per-instance dynamic resolution (vs static state)
    // ============================================================

    /**
     * Handle tab texture — red while a group is active, otherwise the drawer's
     * own idle/hover texture. Resolved per call, never cached.
     */
    public NineSlice.TextureRegion handleTexture(boolean hovered) {
        // A group selection overrides the drawer's own colour, so both drawers show the same red
        // handle while active.
        if (groupActive) {
            return hovered ? ScreenTextures.BUTTON_EMPTY_RED_HOVER : ScreenTextures.BUTTON_EMPTY_RED;
        }
        return hovered ? handleHover : handleIdle;
    }

    /**
     * Handle glyph — a cross while a group is active, otherwise an arrow
     * pointing left when the drawer slides outward and right otherwise.
     */
    public String handleGlyph(boolean slidesOutward) {
        if (groupActive) return "\u2715";
        return slidesOutward ? "\u25C0" : "\u25B6";
    }

    /** Handle tooltip, follows the same {@code groupActive} seam as the texture/glyph. */
    public String handleTooltip() { return groupActive ? "Close" : label; }

    /** Handle top: the column top while group-active, otherwise offset by {@code handleYOffset}. */
    public int handleTop(int columnTop) { return groupActive ? columnTop : columnTop + handleYOffset; }

    /** Hidden while a group is busy and this drawer's group isn't active. */
    public boolean handleHidden() { return groupBusy && !groupActive; }

    // ============================================================
    // State queries
    // ============================================================

    /** True while the drawer has fewer than {@code minEntries} entries. */
    public boolean isEmpty() { return entries.size() < minEntries; }

    /**
     * Force the drawer closed if it has gone empty. Returns true on the close
     * transition so the caller can rebuild the layout.
     */
    public boolean closeIfEmpty() {
        // settle() snaps anim to 0, so a drawer forced closed vanishes at once instead of sliding
        // shut.
        if (isEmpty() && open) { open = false; settle(); return true; }
        return false;
    }

    // ============================================================
    // Slide animation
    // ============================================================

    /**
     * Advance the slide tween toward the current {@code open} target.
     * Wall-clock based so the sweep speed is framerate-independent and a full
     * sweep takes {@code sweepSeconds}. The first call after {@link #settle()}
     * only records the time.
     */
    public void advanceAnim(float sweepSeconds) {
        long now = System.currentTimeMillis();
        // After settle() animLastMs is 0, so the first frame only records the time. Without this
        // the first step would span the whole epoch and jump the drawer straight to its end.
        float dt = animLastMs == 0L ? 0f : (now - animLastMs) / 1000f;
        animLastMs = now;
        // Also returns when the clock has not advanced or has stepped backwards.
        if (dt <= 0f) return;
        // Fraction of a full sweep for this frame: with sweepSeconds 0.25 a 50 ms frame moves anim
        // by 0.2. The 0.001 floor keeps a zero or negative sweep from dividing by zero.
        float step = dt / Math.max(0.001f, sweepSeconds);
        float target = open ? 1f : 0f;
        // Clamped to the target so a long frame never overshoots past 0 or 1.
        if (anim < target) anim = Math.min(target, anim + step);
        else if (anim > target) anim = Math.max(target, anim - step);
    }

    /** Snap the animation to the resting state for {@code open} and restart the tween clock. */
    public void settle() {
        anim = open ? 1f : 0f;
        animLastMs = 0L;
    }

    // ============================================================
    // Scroll math
    // ============================================================

    /** Total contents height of the drawer's rows. */
    public int contentHeight(int cellHeight) { return entries.size() * cellHeight; }

    /** Max scroll offset for the drawer's rows. */
    public int maxScroll(int viewHeight, int cellHeight) {
        int content = contentHeight(cellHeight);
        // The min keeps the result from going negative. 10 rows of 20px in a 120px view give 80,
        // and 5 rows give 0.
        return Math.max(0, content - Math.min(viewHeight, content));
    }

    /** Clamp {@code scroll} to a valid range based on {@code viewHeight}. */
    public void clampScroll(int viewHeight, int cellHeight) {
        int max = maxScroll(viewHeight, cellHeight);
        if (scroll < 0) scroll = 0;
        if (scroll > max) scroll = max;
    }

    /**
     * Set {@code scroll} from a thumb-top position relative to the rail top.
     * Normalize against the full thumb-travel span so both ends are reachable.
     *
     * @param thumbTopRel thumb top relative to the rail top, clamped to [0..travel]
     */
    public void setScrollFromThumbTop(int thumbTopRel, int viewHeight, int cellHeight) {
        int content = contentHeight(cellHeight);
        int panelH = Math.min(viewHeight, content);
        int max = Math.max(0, content - panelH);
        if (max == 0) { scroll = 0; return; }
        // The thumb is proportional to the visible share but never under 16px. A 120px view over
        // 200px of content gives 72; over 2000px it gives 7, raised to 16.
        int thumbH = Math.max(CodexTabDrawer.MIN_THUMB_H, panelH * panelH / Math.max(1, content));
        // Floored at 1 so the division below never divides by zero when the thumb fills the rail.
        int travel = Math.max(1, panelH - thumbH);
        int clamped = Math.max(0, Math.min(travel, thumbTopRel));
        // The long multiply avoids int overflow, and the end of travel maps exactly to max. With
        // view 120 and content 200, travel is 48 and max is 80, so a thumb at 24 gives scroll 40.
        scroll = (int) ((long) clamped * max / travel);
    }

    // ============================================================
    // Reset helpers
    // ============================================================

    /**
     * Reset the drawer's panel rect + its scrollbar rects, but NOT its
     * persistent state ({@code open}/{@code anim}/{@code scroll}/{@code activeId}).
     */
    public void clearPanelRects() {
        drawerL = drawerT = drawerR = drawerB = -1;
        barL = barT = barR = barB = -1;
        thumbT = thumbB = -1;
        // Dropping the drag flag stops a drag from continuing against rail coordinates that were
        // just cleared.
        scrollbarDragging = false;
    }

    /**
     * Full reset: clears the panel rect AND the handle rect AND the
     * hit-tracking lists.
     */
    public void clearAllRects() {
        clearPanelRects();
        handleL = handleT = handleR = handleB = -1;
        hitboxes.clear();
        hitTargets.clear();
    }

    // ============================================================
    // Hit tests
    // ============================================================

    /** True when {@code (mouseX, mouseY)} is inside this drawer's currently-tracked handle rect. */
    public boolean cursorOverHandle(double mouseX, double mouseY) {
        // Relies on inBox rejecting the -1 left edge, so an untracked handle never reports hover.
        return CodexCompanionText.inBox(mouseX, mouseY, handleL, handleT, handleR, handleB);
    }

    /** True when {@code (mouseX, mouseY)} is inside the open drawer panel. */
    public boolean cursorOverPanel(double mouseX, double mouseY) {
        // drawerL stays -1 while the rects are cleared, so a closed drawer never captures the
        // cursor.
        return drawerL >= 0 && CodexCompanionText.inBox(mouseX, mouseY, drawerL, drawerT, drawerR, drawerB);
    }

    /** True when {@code (mouseX, mouseY)} is inside this drawer's scrollbar rail. */
    public boolean cursorOverBar(double mouseX, double mouseY) {
        return barL >= 0 && CodexCompanionText.inBox(mouseX, mouseY, barL, barT, barR, barB);
    }
}
