/*
 * Draws a modal info popup for the companion chosen on the codex screen, keeping no state of its
 * own and reading and writing only fields on that screen. rebuildInfoData fills the screen's
 * cached temporal, relic and trail lists from the companion stack. renderCompanionInfo rebuilds
 * that cache only when the chosen companion changes, then measures every section to size and
 * centre the panel. It draws the panel's contents and stores the panel, model box and close-button
 * rectangles back on the screen. The trail preview and the 3D model are drawn last, after the pose
 * is popped.
 */
package hu.sellalix.companioncodex.client.screen.codex;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import hu.sellalix.companioncodex.client.screen.CompanionCodexScreen;
import hu.sellalix.companioncodex.client.screen.CompanionModelRenderer;
import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.companion.CodexModifiers;

import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionParticleTrailItem;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CodexInfoPopup extends GuiComponent {

    /**
     * Owning screen; every cache, bounds field and helper this popup uses lives there.
     */
    private final CompanionCodexScreen screen;

    public CodexInfoPopup(CompanionCodexScreen screen) {
        this.screen = screen;
    }

    /**
     * Each source is read inside its own catch-all try, so a failing read leaves only that section
     * empty or partial. Temporals keep the primary temporal modifier first, then extra ones,
     * skipping nulls.
     */
    public void rebuildInfoData(ItemStack stack) {
        screen.infoTemporals.clear();
        try { CompanionItem.getTemporalModifier(stack).ifPresent(screen.infoTemporals::add); } catch (Throwable ignored) {}
        try {
            for (ResourceLocation extra : CodexExtraTemporals.read(stack))
                if (extra != null) screen.infoTemporals.add(extra);
        } catch (Throwable ignored) {}

        // Relic counts and order are replaced outright rather than cleared, and the order list
        // decides drawing order.
        screen.infoRelicCounts = CompanionCodexScreen.collectListRelicCounts(stack);
        screen.infoRelicOrder = CompanionCodexScreen.orderListRelics(screen.infoRelicCounts);

        screen.infoTrails.clear();
        try {
            // Colours and trail types are paired by index: the loop stops at the shorter list,
            // skips colour -1, and drops any empty trail stack.
            List<Integer> tcols = CompanionItem.getAllCosmeticColours(stack);
            List<CompanionParticleTrailItem.TrailType> ttypes = CompanionItem.getAllCosmeticTrailTypes(stack);
            for (int i = 0; i < tcols.size(); i++) {
                if (i >= ttypes.size()) break;
                if (tcols.get(i) == -1) continue;
                ItemStack ts = CompanionModelRenderer.trailStack(tcols.get(i), ttypes.get(i));
                if (!ts.m_41619_()) screen.infoTrails.add(ts);
            }
        } catch (Throwable ignored) {}
    }

    public void renderCompanionInfo(PoseStack pose, int mouseX, int mouseY) {
        // A null UUID yields the empty stack. An empty stack, including a companion that can no
        // longer be found, closes the popup and draws nothing.
        ItemStack stack = screen.infoCompanion == null ? ItemStack.f_41583_ : screen.findCompanionByUUID(screen.infoCompanion);
        if (stack.m_41619_()) { screen.infoOpen = false; return; }

        int LABEL = 0xFFB9AE93;
        int pad = 12;
        int panelW = 240;
        int innerW = panelW - pad*2;
        int modelH = 110;

        // Compute dynamic panel height from content
        if (screen.infoDataFor == null || !screen.infoDataFor.equals(screen.infoCompanion)) {
            // infoDataFor is set after the rebuild, so later frames for the same companion reuse
            // the cached lists.
            screen.rebuildInfoData(stack); screen.infoDataFor = screen.infoCompanion;
        }
        List<ResourceLocation> temporals = screen.infoTemporals;
        int tGap = 5;
        // Icons share the inner width, capped at 18 px. With innerW 216 and gap 5: 3 temporals
        // give (216-10)/3 = 68, so 18; 20 give (216-95)/20 = 6; 40 give 0, which the next line
        // raises to 6.
        int tSize = temporals.isEmpty() ? 0 : Math.min(18, (innerW - (temporals.size() - 1) * tGap) / temporals.size());
        if (!temporals.isEmpty() && tSize < 6) tSize = 6;

        LinkedHashMap<ResourceLocation, Integer> relicCounts = screen.infoRelicCounts;
        List<ResourceLocation> relicOrder = screen.infoRelicOrder;
        int rSize = 12, rGap = 4, rRowGap = 4;
        int relicRows = relicOrder.isEmpty() ? 0 : 1;
        // Counted relics take the same 2 extra pixels as in the drawing code below.
        { int mx = 0; for (int i = 0; i < relicOrder.size(); i++) { if (mx + rSize > innerW) { relicRows++; mx = 0; } mx += rSize + rGap + (relicCounts.getOrDefault(relicOrder.get(i), 1) > 1 ? 2 : 0); } }
        // Row counting mimics the drawing loop's wrap test. Uncounted relics step 16 px and wrap
        // once x + 12 > 216, so a row holds 13. Two rows give 2*12 + 4 = 28 px.
        int relicBlockH = relicRows == 0 ? 0 : relicRows * rSize + (relicRows - 1) * rRowGap;

        List<ItemStack> trailStacks = screen.infoTrails;
        int trSize = 16, trGap = 4, trRowGap = 4;
        int trailRows = trailStacks.isEmpty() ? 0 : 1;
        { int tmx = 0; for (int i = 0; i < trailStacks.size(); i++) { if (tmx + trSize > innerW) { trailRows++; tmx = 0; } tmx += trSize + trGap; } }
        // Trails step 20 px and wrap only when x + 16 > 216, so 11 fit per row (the last at x =
        // 200). Two rows give 36 px.
        int trailBlockH = trailRows == 0 ? 0 : trailRows * trSize + (trailRows - 1) * trRowGap;

        List<String> statLines = CodexCompanionText.buildInfoStats(stack);
        int statLineH = 11;
        // The extra 6 px matches the spacing added after the stat lines when drawing.
        int statBlockH = statLines.isEmpty() ? 0 : statLines.size() * statLineH + 6;

        // Each optional section adds 1 + pad for its label, its content height and a trailing pad,
        // mirroring the y advances in the drawing code. With a 9 px font and no sections the panel
        // is 12+9+5+110+12+12 = 160.
        int panelH = pad + screen.font().f_92710_ + 5 + modelH + pad
                + statBlockH
                + (temporals.isEmpty() ? 0 : (1 + pad + tSize + pad))
                + (relicOrder.isEmpty() ? 0 : (1 + pad + relicBlockH + pad))
                + (trailStacks.isEmpty() ? 0 : (1 + pad + trailBlockH + pad))
                + pad;
        int px = (screen.f_96543_ - panelW) / 2;
        int py = (screen.f_96544_ - panelH) / 2;
        int boxX = px + pad;
        // The model box starts below the title line.
        int boxY = py + pad + screen.font().f_92710_ + 5;

        ResourceLocation hoverMod = null; int hoverCount = 0;
        ItemStack hoverTrail = ItemStack.f_41583_;
        // The z translation lifts the popup above the screen behind it. It is popped before the
        // trail preview and model, which draw without it.
        pose.m_85836_();
        pose.m_85837_(0.0, 0.0, 500.0);
        m_93172_(pose, 0, 0, screen.f_96543_, screen.f_96544_, 0xC0000000);
        // Panel bounds are stored on the screen for use outside this method.
        screen.infoPanelL = px; screen.infoPanelT = py; screen.infoPanelR = px + panelW; screen.infoPanelB = py + panelH;
        m_93172_(pose, px, py, px + panelW, py + panelH, 0xE6101010);
        screen.drawBorder(pose, px, py, panelW, panelH, 0xFFFFFFFF);
        Component title = new TextComponent(CodexCompanionText.getPetDisplayName(stack)).m_130940_(ChatFormatting.GOLD);
        screen.font().m_92889_(pose, title, px + (panelW - screen.font().m_92852_(title)) / 2f, py + pad, 0xFFFFFFFF);
        // Backdrop behind the companion model (drawn before the model)
        int bandY = boxY + 46; // seam for the two-tone gradient
        // The two gradients mirror each other around bandY, brightest at the seam.
        m_93179_(pose, boxX, boxY, boxX + innerW, bandY, 0x66232330, 0x8A555568);
        m_93179_(pose, boxX, bandY, boxX + innerW, boxY + modelH, 0x8A555568, 0x66232330);
        screen.drawBorder(pose, boxX, boxY, innerW, modelH, 0x66FFFFFF);
        screen.infoBoxL = boxX; screen.infoBoxT = boxY; screen.infoBoxR = boxX + innerW; screen.infoBoxB = boxY + modelH;
        // Stat lines
        int y = boxY + modelH + pad;
        for (String line : statLines) { screen.drawString(pose, line, px + pad, y, LABEL); y += statLineH; }
        if (!statLines.isEmpty()) y += 6;
        // Temporals
        if (!temporals.isEmpty()) {
            // The label switches to singular for exactly one temporal.
            screen.drawString(pose, temporals.size() == 1 ? "Temporal:" : "Temporals:", px + pad, y, LABEL);
            y += 1 + pad;
            int tx = px + pad;
            for (ResourceLocation tid : temporals) {
                screen.drawModifierIcon(pose, tid, tx, y, tSize);
                // Hover is resolved during drawing; the last icon under the mouse wins.
                if (CodexCompanionText.isInside(mouseX, mouseY, tx, y, tSize)) { hoverMod = tid; hoverCount = 1; }
                tx += tSize + tGap;
            }
            y += tSize + pad;
        }
        // Relics
        if (!relicOrder.isEmpty()) {
            screen.drawString(pose, "Relics:", px + pad, y, LABEL);
            y += 1 + pad;
            int startX = px + pad, rRight = px + panelW - pad;
            int rx = startX, ry = y;
            for (ResourceLocation rid : relicOrder) {
                // Same wrap rule and step as the row count above, so drawn rows match the reserved
                // height.
                if (rx + rSize > rRight) { rx = startX; ry += rSize + rRowGap; }
                // Companion challenge and curse relics get a coloured outline.
                if (rid.equals(CodexModifiers.COMPANION_CHALLENGE)) {
                    screen.drawBorder(pose, rx - 1, ry - 1, rSize + 2, rSize + 2, 0xFFE2A92F);
                } else if (rid.equals(CodexModifiers.CURSE)) {
                    screen.drawBorder(pose, rx - 1, ry - 1, rSize + 2, rSize + 2, 0xFFCC2222);
                }
                screen.drawModifierIcon(pose, rid, rx, ry, rSize);
                int c = relicCounts.getOrDefault(rid, 1);
                // Counted relics get a tag and 2 px more spacing, the same amount the height
                // estimate includes.
                if (c > 1) screen.drawSmallTag(pose, rx, ry, rSize, "×" + c);
                if (CodexCompanionText.isInside(mouseX, mouseY, rx, ry, rSize)) { hoverMod = rid; hoverCount = c; }
                rx += rSize + rGap + (c > 1 ? 2 : 0);
            }
            // y continues from the last relic row, not from the label.
            y = ry + rSize + pad;
        }
        // Trails (the companion's particle effects as cosmetic stacks, with their item tooltip).
        // Rendered with vanilla item rendering.
        if (!trailStacks.isEmpty()) {
            screen.drawString(pose, "Particle Trails:", px + pad, y, LABEL);
            y += 1 + pad;
            int startX = px + pad, tRight = px + panelW - pad;
            int tx = startX, ty = y;
            // The item renderer's z offset is raised to 500 so trail items draw above the raised
            // panel, then restored after the loop.
            float prevBlit = screen.items().f_115093_;
            screen.items().f_115093_ = 500f;
            for (ItemStack ts : trailStacks) {
                if (tx + trSize > tRight) { tx = startX; ty += trSize + trRowGap; }
                screen.items().m_115218_(ts, tx, ty);
                if (CodexCompanionText.isInside(mouseX, mouseY, tx, ty, trSize)) hoverTrail = ts;
                tx += trSize + trGap;
            }
            screen.items().f_115093_ = prevBlit;
        }
        String closeGlyph = "\u2715";
        // The close glyph is right-aligned to the panel's inner edge, nudged 2 px right and 3 px
        // up.
        int cx = px + panelW - pad - screen.font().m_92895_(closeGlyph) + 2, cy = py + pad - 3;
        boolean closeHot = CodexCompanionText.inBox(mouseX, mouseY, cx - 2, cy - 2, cx + screen.font().m_92895_(closeGlyph) + 2, cy + screen.font().f_92710_);
        screen.drawString(pose, closeGlyph, cx, cy, closeHot ? 0xFFFF6B6B : 0xFFB98A8A);
        // The stored close bounds are the same rectangle used for the hover test above.
        screen.infoCloseL = cx - 2; screen.infoCloseT = cy - 2; screen.infoCloseR = cx + screen.font().m_92895_(closeGlyph) + 2; screen.infoCloseB = cy + screen.font().f_92710_;
        String hint = "right-click to close";
        screen.drawString(pose, hint, px + (panelW - screen.font().m_92895_(hint)) / 2, py + panelH + 4, 0xFF8A8A8A);
        // A modifier tooltip takes priority over a trail tooltip. It is drawn while the pose is
        // still raised.
        if (hoverMod != null) screen.renderModifierTooltipAt(pose, hoverMod, hoverCount, mouseX, mouseY);
        else if (!hoverTrail.m_41619_()) screen.tooltipList(pose, screen.itemTooltip(hoverTrail), mouseX, mouseY);
        pose.m_85849_();
        // Draw the trail preview first (scissored to the box) so the model renders on top of it.
        try {
            // The scissor box is in window pixels with a bottom-left origin, so GUI coordinates
            // are scaled and y is flipped. At scale 2, window height 960 and box bottom 200, y =
            // 960 - 400 = 560.
            double sc = Minecraft.m_91087_().m_91268_().m_85449_();
            int winH = Minecraft.m_91087_().m_91268_().m_85442_();
            RenderSystem.m_69488_((int)(boxX * sc), (int)(winH - (boxY + modelH) * sc), (int)(innerW * sc), (int)(modelH * sc));
            try {
                screen.trailPreview.render(pose, stack, boxX, boxY, innerW, modelH, screen.infoModelZoom);
            } finally {
                // Scissor is disabled in finally so a failing preview cannot leave clipping on.
                // The outer catch then discards the error.
                RenderSystem.m_69471_();
            }
        } catch (Throwable ignored) {}
        // The model is drawn after the preview so it sits on top, at 2.4 times the screen's zoom.
        CompanionModelRenderer.render(pose, stack, boxX, boxY, innerW, modelH, mouseX, mouseY, 2.4f * screen.infoModelZoom);
    }

}
