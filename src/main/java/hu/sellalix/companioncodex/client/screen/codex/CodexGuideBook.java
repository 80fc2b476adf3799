package hu.sellalix.companioncodex.client.screen.codex;

import com.mojang.blaze3d.vertex.PoseStack;

import hu.sellalix.companioncodex.client.screen.CompanionCodexScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * The inside of the "Companion Codex - Guide" open book (see {@link CompanionCodexScreen}).
 * Draws the modal overlay - the book panel with its title, the current page, the prev/next page
 * controls and the close button - and builds the pages by laying out {@link CodexGuideContent}'s
 * section-based text at one fixed body size.
 *
 * This class mutates state that lives on {@link CompanionCodexScreen}.
 */
public final class CodexGuideBook extends GuiComponent {
    private final CompanionCodexScreen screen;

    public CodexGuideBook(CompanionCodexScreen screen) {
        this.screen = screen;
    }

    /**
     * Pack the static guide into pages that fit the fixed-size content area at the given body wrap.
     * Content is laid out section-by-section, line-by-line: a section heading is never left at the
     * bottom of a page without its first body line (the heading moves to the next page instead), and
     * a line that can't fit the remaining room starts a fresh page that repeats the heading with
     * "(cont.)"; a line taller than a whole page is split into page-sized chunks.
     */
    public void buildGuidePages(int wrapWidth, int rowsPerPage) {
        List<List<FormattedCharSequence>> pages = new ArrayList<>();
        List<FormattedCharSequence> cur = new ArrayList<>();

        for (CodexGuideContent.Section section : CodexGuideContent.buildSections()) {
            List<FormattedCharSequence> headRows = new ArrayList<>(screen.font().m_92923_(section.heading(), wrapWidth));

            // Prepare this section's body entries (each entry = one source line wrapped to the current width).
            List<List<FormattedCharSequence>> entries = new ArrayList<>();
            for (net.minecraft.network.chat.Component line : section.body()) {
                List<FormattedCharSequence> rows = new ArrayList<>(screen.font().m_92923_(line, wrapWidth));
                // A blank source line wraps to no rows. One empty row keeps it as a visible
                // spacer.
                if (rows.isEmpty()) rows.add(FormattedCharSequence.f_13691_);
                entries.add(rows);
            }

            // A blank separator before this section (never at the top of a page).
            if (!cur.isEmpty()) cur.add(FormattedCharSequence.f_13691_);

            // If the heading + the first bit of body won't fit NEXT to the existing content, start a new
            // page now - a heading is never left stranded at the bottom with its body pushed to page N+1.
            int firstNeed = headRows.size() + (entries.isEmpty() ? 0 : entries.get(0).size());
            // Example: with 13 rows used, a 1-row heading and a 3-row first entry need 17 rows. On
            // a 16-row page the section moves to a new page.
            if (!cur.isEmpty() && cur.size() + firstNeed > rowsPerPage) {
                // Drops the separator just added, and any other trailing blanks, so no page ends
                // on empty rows. The check is by identity against the shared empty sequence.
                while (!cur.isEmpty() && cur.get(cur.size() - 1) == FormattedCharSequence.f_13691_)
                    cur.remove(cur.size() - 1);
                pages.add(cur);
                cur = new ArrayList<>();
            }
            cur.addAll(headRows);

            for (List<FormattedCharSequence> rows : entries) {
                if (cur.size() + rows.size() > rowsPerPage) {
                    // Close this page; continue the section (heading + "(cont.)") on a fresh page.
                    // A page holding no more than a heading, or nothing, stays open instead.
                    if (cur.size() > headRows.size()) {
                        pages.add(cur);
                        cur = new ArrayList<>();
                        cur.addAll(screen.font().m_92923_(CodexGuideContent.heading(section.heading().getString() + " (cont.)"), wrapWidth));
                    }
                    // An entry taller than the room left is split into page-sized chunks, the first
                    // below the page's heading.
                    if (cur.size() + rows.size() > rowsPerPage) {
                        rows = new ArrayList<>(rows);
                        rows.addAll(0, cur);
                        for (int i = 0; i < rows.size(); i += rowsPerPage)
                            pages.add(new ArrayList<>(rows.subList(i, Math.min(rows.size(), i + rowsPerPage))));
                        cur = new ArrayList<>();
                        continue;
                    }
                }
                cur.addAll(rows);
            }
        }
        // The last partly filled page is kept.
        if (!cur.isEmpty()) pages.add(cur);
        // Always at least one page, so the clamp in renderGuideBook yields index 0 and get() stays
        // valid.
        if (pages.isEmpty()) pages.add(new ArrayList<>());
        screen.guidePages = pages;
    }

    /**
     * Draw the guide book as a fixed-size modal over the whole screen - a backdrop dims what is
     * behind it, the book panel shows one fixed page at a time with Prev/Next buttons (no
     * scrollbar), and a close button returns from the guide.
     */
    public void renderGuideBook(PoseStack pose, int mouseX, int mouseY) {
        final int panelW = 248, panelH = 204, pad = 14;
        // Centered with integer division. The panel may sit half a pixel left or up.
        final int px = (screen.f_96543_ - panelW) / 2, py = (screen.f_96544_ - panelH) / 2;

        // Fixed body size + wrap width, and the row capacity of the content area.
        final int lineStep = screen.font().f_92710_ + 1;
        // Equals panelW - 2 * pad (248 - 28), the width between the side paddings.
        final int wrapWidth = 220;
        final int contentTop = py + 28;
        final int contentBot = py + panelH - 26; // leaves room for the page indicator / prev-next row
        // The content area is 204 - 28 - 26 = 150px. A font line height of 9 gives lineStep 10 and
        // 15 rows. The result is never less than 1.
        final int guideRows = Math.max(1, (contentBot - contentTop) / lineStep);
        // Pages are built only while guidePages is null, then reused on later frames.
        if (screen.guidePages == null) screen.buildGuidePages(wrapWidth, guideRows);
        int npages = screen.guidePages.size();
        // Clamps a page index left out of range, e.g. after the page count changes.
        if (screen.guidePage < 0) screen.guidePage = 0;
        if (screen.guidePage >= npages) screen.guidePage = npages - 1;

        // Pushed here and popped at the end, so the z offset does not leak to later rendering.
        pose.m_85836_();
        pose.m_85837_(0, 0, 500); // float above other overlays

        m_93172_(pose, 0, 0, screen.f_96543_, screen.f_96544_, 0xC0000000); // backdrop dims the screen behind
        // The panel bounds are written to the screen on every frame.
        screen.guidePanelL = px;
        screen.guidePanelT = py;
        screen.guidePanelR = px + panelW;
        screen.guidePanelB = py + panelH;
        m_93172_(pose, px, py, px + panelW, py + panelH, 0xD9000000);
        screen.drawBorder(pose, px, py, panelW, panelH, 0xFFFFFFFF);
        // A 1px divider under the title, spanning the 220px content width.
        m_93172_(pose, px + pad, py + 24, px + pad + (panelW - 2 * pad), py + 25, 0x55FFFFFF);

        Component head = new TextComponent("Companion Codex - Guide").m_130940_(ChatFormatting.GOLD);
        screen.font().m_92889_(pose, head, px + (panelW - screen.font().m_92852_(head)) / 2.0F, py + 10, 0xFFFFFFFF);

        // Current page of pre-wrapped, pre-colored rows.
        List<FormattedCharSequence> page = screen.guidePages.get(screen.guidePage);
        int y = contentTop;
        for (FormattedCharSequence row : page) {
            screen.font().m_92744_(pose, row, px + pad, y, 0xFFFFFFFF);
            y += lineStep;
        }

        // Footer: page indicator (centered) with Prev/Next buttons hidden at the ends.
        int fy = py + panelH - 16;
        String pl = "Page " + (screen.guidePage + 1) + " / " + npages;
        screen.drawString(pose, pl, px + (panelW - screen.font().m_92895_(pl)) / 2, fy, 0xFF9A8C6E);

        // Prev / Next page buttons.
        screen.guidePrevL = screen.guidePrevT = screen.guidePrevR = screen.guidePrevB = -1;
        screen.guideNextL = screen.guideNextT = screen.guideNextR = screen.guideNextB = -1;
        if (screen.guidePage > 0) {
            String prev = "\u25C0 Prev";
            int bx = px + pad, by = fy, bxe = bx + screen.font().m_92895_(prev), bye = by + screen.font().f_92710_;
            // The hit box starts 1px above the text and uses the same bounds that are stored
            // below.
            boolean hot = CodexCompanionText.inBox(mouseX, mouseY, bx, by - 1, bxe, bye);
            screen.drawString(pose, prev, bx, by, hot ? 0xFFFFE9A8 : 0xFFC9B98C);
            screen.guidePrevL = bx;
            screen.guidePrevT = by - 1;
            screen.guidePrevR = bxe;
            screen.guidePrevB = bye;
        }
        if (screen.guidePage < npages - 1) {
            String nxt = "Next \u25B6";
            int bxe = px + panelW - pad, bx = bxe - screen.font().m_92895_(nxt), by = fy;
            int bye = by + screen.font().f_92710_;
            boolean hot = CodexCompanionText.inBox(mouseX, mouseY, bx, by - 1, bxe, bye);
            screen.drawString(pose, nxt, bx, by, hot ? 0xFFFFE9A8 : 0xFFC9B98C);
            screen.guideNextL = bx;
            screen.guideNextT = by - 1;
            screen.guideNextR = bxe;
            screen.guideNextB = bye;
        }

        // Close button (upper-right) + hint.
        String close = "\u2715";
        // The glyph is shifted 2px right. Its hit box adds 2px on the left, right and top.
        int cx = px + panelW - pad - screen.font().m_92895_(close) + 2, cy = py + 9;
        boolean cHot = CodexCompanionText.inBox(mouseX, mouseY, cx - 2, cy - 2, cx + screen.font().m_92895_(close) + 2, cy + screen.font().f_92710_);
        screen.drawString(pose, close, cx, cy, cHot ? 0xFFFF6B6B : 0xFFB98A8A);
        screen.guideCloseL = cx - 2;
        screen.guideCloseT = cy - 2;
        screen.guideCloseR = cx + screen.font().m_92895_(close) + 2;
        screen.guideCloseB = cy + screen.font().f_92710_;
        String guideHint = "ESC / right-click to close";
        screen.drawString(pose, guideHint, px + (panelW - screen.font().m_92895_(guideHint)) / 2, py + panelH + 4, 0xFF8A8A8A);

        pose.m_85849_();
    }
}
