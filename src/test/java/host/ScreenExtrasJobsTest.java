/*
 * Drives a running test game through the companion codex screen by sending text commands to a Game
 * and then reading back the rendered frames, the text positions recorded in RenderLog, and the
 * saved GUI file. Together the tests cover the guide book, the info popup, the tooltips, the
 * filter and party drawers, the search box, and the restore of saved GUI state. A shared helper,
 * openCodex, deposits the same two companions before each screen test. The tests share static GUI
 * state in CodexGuiConfig and the file at GUI_FILE, so both are reset before and after every test.
 * Drawer checks must wait out the slide animation, because it runs on the wall clock and not on
 * game ticks.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import hu.sellalix.companioncodex.client.screen.CompanionCodexScreen;
import hu.sellalix.companioncodex.client.screen.CompanionModelRenderer;
import hu.sellalix.companioncodex.client.screen.codex.CodexDraw;
import hu.sellalix.companioncodex.config.CodexGuiConfig;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionParticleTrailItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 22: the codex screen's guide book, info popup, tooltips, drawers, search and saved GUI state. */
class ScreenExtrasJobsTest {

    /**
     * The client GUI state file that the screen writes when it closes, and that the tests read
     * back to check.
     */
    private static final Path GUI_FILE = Path.of("config", "companioncodex", "codex-client.json");
    // Screen positions of the codex layout: Rex's row (name, temporal chip, relic, XP bar), the
    // party header glyphs, the drawer handles and rows, the search box.
    private static final String REX_ROW = "250 85", REX_TEMPORAL = "294 88", REX_RELIC = "312 88", REX_XP = "192 97";
    /**
     * The guide and save-party glyphs sit in the party header, and the search help icon sits to
     * the right of the search box.
     */
    private static final String GUIDE = "432 64", SAVE_PARTY = "479 64", SEARCH = "200 62", SEARCH_HELP = "353 62";
    /**
     * The filters and parties handles are clicked while the drawers are shut. OPEN_HANDLE is where
     * the close handle of an open drawer sits, and both drawers use it.
     */
    private static final String FILTERS = "143 90", PARTIES = "143 125", OPEN_HANDLE = "114 90";
    /**
     * These are the first two rows of the open filter drawer: the All tab, then the tab for Rex's
     * Haste temporal.
     */
    private static final String ROW_ALL = "136 85", ROW_2 = "136 105";

    /** A client as after a restart: no GUI state in memory, read again from the file. */
    private static void restartClient() throws Exception {
        // Resets each field to what an empty config would give: both drawers shut and the All tab
        // active.
        CodexGuiConfig.tabsOpen = false;
        CodexGuiConfig.partiesOpen = false;
        CodexGuiConfig.activeTab = "all";
        // The private loaded flag is cleared through reflection, so the next read of the config
        // goes back to the file instead of keeping the values now in memory.
        Field loaded = CodexGuiConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
    }

    /**
     * Running on both sides means each test starts with no saved GUI file and leaves none behind
     * for the next test.
     */
    @BeforeEach
    @AfterEach
    void forgetGuiState() throws Exception {
        Files.deleteIfExists(GUI_FILE);
        restartClient();
    }

    /** Steve deposits Rex (Haste temporal, Speed relic, a heart trail) and Bella, then opens the codex. */
    private static String openCodex(Game g) {
        // The two modifiers are registered before the companion is given, so its temporal and
        // relic ids resolve to the names Haste and Speed.
        g.run("login Steve op", "modifier the_vault:haste Haste", "modifier the_vault:speed Speed",
                "give Steve companioncodex:companion_codex", "place Steve 0 64 0", "select Steve 0",
                "give Steve companion Rex owner=Steve level=5 hearts=3 max=5 relic=0:1:the_vault:speed temporal=the_vault:haste");
        // The heart trail is added to the item in inventory slot 0 while Rex is still there,
        // before the sneak-use deposits him. This is the cosmetic that the info popup later lists
        // under Particle Trails.
        CompanionItem.addCosmetic(g.launcher.player("Steve").m_150109_().m_8020_(0), 0xFF3060,
                CompanionParticleTrailItem.TrailType.HEART);
        // Each sneak-use deposits the held companion. A plain use then opens the codex, and the
        // returned frame is the first one the screen draws.
        return g.run("sneakuse Steve 0 64 0", "give Steve companion Bella owner=Steve level=2", "sneakuse Steve 0 64 0",
                "use Steve 0 64 0", "screen 0 0");
    }

    /** Drawers slide on the wall clock: a click, then a frame once the slide is over. */
    private static String slide(Game g, String click) throws InterruptedException {
        // The frame right after the click starts the slide. Sleeping 250 ms lets the animation
        // finish, so the returned frame shows the drawer at rest.
        g.run(click, "screen 0 0");
        Thread.sleep(250);
        return g.run("screen 0 0");
    }

    /**
     * Looks up the position where some text was drawn. Only the last match is kept, so when the
     * same text is drawn twice, the layer drawn on top wins. A missing text fails with the whole
     * render log, which makes layout breaks readable.
     */
    private static RenderLog.Text text(String shown) {
        return RenderLog.texts().stream().filter(t -> t.text().equals(shown)).reduce((first, last) -> last)
                .orElseThrow(() -> new AssertionError(shown + " not on screen:\n" + RenderLog.format()));
    }

    @Test
    void guideBookPagesForwardAndBackAndCloses() {
        try (Game g = new Game()) {
            openCodex(g);
            assertTrue(g.run("screen " + GUIDE).contains("Companion Codex - Guide\n  Click to open the full breakdown."));
            // The click opens the guide on its first page. Page 1 shows no Prev button, so there
            // is nothing to go back to.
            String page1 = g.run("click " + GUIDE, "screen 0 0");
            assertTrue(page1.contains("Adding companions") && page1.contains("Page 1 / "), page1);
            assertFalse(page1.contains("◀ Prev"), page1);
            RenderLog.Text next = text("Next ▶");
            // The click lands 3 px right of where the Next text starts, so it falls inside the
            // button rather than on its edge.
            String page2 = g.run("click " + (next.x() + 3) + " " + next.y(), "screen 0 0");
            assertTrue(page2.contains("Page 2 / ") && page2.contains("◀ Prev") && !page2.contains("Adding companions"), page2);
            RenderLog.Text prev = text("◀ Prev");
            assertTrue(g.run("click " + (prev.x() + 3) + " " + prev.y(), "screen 0 0").contains("Page 1 / "));
            // Arrow keys page too; Esc closes the guide but not the codex.
            assertTrue(g.run("press 262", "screen 0 0").contains("Page 2 / "));
            assertTrue(g.run("press 263", "screen 0 0").contains("Page 1 / "));
            String closed = g.run("press 256", "screen 0 0");
            // After Esc, the codex screen is still the one shown and the page text is gone, so Esc
            // closes only the guide.
            assertTrue(closed.contains("screen: CompanionCodexScreen") && !closed.contains("Page 1 / "), closed);
            g.run("click " + GUIDE, "screen 0 0");
            RenderLog.Text close = text("✕");
            // The ✕ is clicked at its own drawn position, and the guide title is gone afterwards.
            assertFalse(g.run("click " + close.x() + " " + close.y(), "screen 0 0").contains("Companion Codex - Guide"));
            // A click on the party header's save button hidden under the open guide doesn't reach it.
            g.run("click " + REX_ROW, "click " + GUIDE);
            // Rex is staged first so the save button exists, then the guide is opened over it. If
            // the click passed through the guide, the save prompt would appear.
            assertFalse(g.run("click " + SAVE_PARTY, "screen 0 0").contains("Save party"));
        }
    }

    @Test
    void infoPopupShowsTheCompanionAndCloses() throws Exception {
        try (Game g = new Game()) {
            openCodex(g);
            // The modifier key is held only during the row click, so the click opens the info
            // popup instead of toggling Rex's party membership.
            String popup = g.run("hold 341", "click " + REX_ROW, "release 341", "screen 0 0");
            for (String shown : new String[] {"Vault runs: 0  ·  Age: 0 days", "Temporal:", "Relics:", "Particle Trails:",
                    "right-click to close"})
                assertTrue(popup.contains(") " + shown + "\n"), shown + " missing:\n" + popup);
            RenderLog.Text title = text("Rex");
            // The title sits above the sections and to the right of x 300, which places the panel
            // on the right side of the screen.
            assertTrue(title.y() < text("Temporal:").y() && title.x() > 300, popup);
            RenderLog.Text temporal = text("Temporal:"), relics = text("Relics:"), trails = text("Particle Trails:");
            // The point 4 px in and 17 px below each section label hovers that section's first
            // icon, and its tooltip names the modifier.
            assertTrue(g.run("screen " + (temporal.x() + 4) + " " + (temporal.y() + 17)).contains("tooltip ("
                    + (temporal.x() + 4) + "," + (temporal.y() + 17) + ")\n  Haste\n"));
            assertTrue(g.run("screen " + (relics.x() + 4) + " " + (relics.y() + 17)).contains("\n  Speed\n"));
            assertTrue(g.run("screen " + (trails.x() + 4) + " " + (trails.y() + 17)).contains("companion_particle_trail"));
            // The model and the trail preview draw through the stand-in renderer without failing.
            for (String failed : new String[] {"loggedBuild", "loggedRender", "loggedNull"}) {
                // A flag stays false unless the model renderer hit a failure while building,
                // rendering or finding a null. All three are read through reflection, because none
                // of them is public.
                Field f = CompanionModelRenderer.class.getDeclaredField(failed);
                f.setAccessible(true);
                assertFalse(f.getBoolean(null), failed);
            }
            CompanionCodexScreen screen = (CompanionCodexScreen) g.launcher.client().f_91080_;
            ItemStack rex = screen.findCompanionByUUID(screen.infoCompanion);
            // The trail preview is called directly with Rex's stack, outside the normal frame, to
            // show that it draws without throwing.
            assertDoesNotThrow(() -> screen.trailPreview.render(new PoseStack(), rex, 212, 60, 216, 110, 1f));
            // A click inside the panel keeps it; right-click closes it, and Esc on a reopened one.
            assertTrue(g.run("click " + (temporal.x() + 60) + " " + temporal.y(), "screen 0 0").contains("Particle Trails:"));
            // The third argument makes this a right-click, and that closes the popup. The
            // left-click on the line before landed inside the panel, so the popup stayed open.
            assertFalse(g.run("click 300 150 1", "screen 0 0").contains("Particle Trails:"));
            g.run("hold 341", "click " + REX_ROW, "release 341");
            String esc = g.run("press 256", "screen 0 0");
            assertTrue(esc.contains("screen: CompanionCodexScreen") && !esc.contains("Particle Trails:"), esc);
            // A model draw that throws falls back to the item and leaves the model-view pose as it was.
            Field dispatcher = Minecraft.class.getDeclaredField("entityRenderDispatcher");
            dispatcher.setAccessible(true);
            // The entity render dispatcher is swapped through reflection for one whose overridden
            // draw method always throws. This forces CompanionModelRenderer down its fallback
            // path.
            dispatcher.set(g.launcher.client(), new EntityRenderDispatcher() {
                @Override
                public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                                         PoseStack pose, MultiBufferSource buffers, int light) {
                    throw new IllegalStateException("model draw failed");
                }
            });
            CompanionModelRenderer.render(new PoseStack(), rex, 212, 60, 80, 110, 0, 0, 1f);
            // The pose from RenderSystem maps x 0 to 0 afterwards. So no translation pushed by the
            // failed model draw is left on the stack.
            assertEquals(0, RenderSystem.m_157191_().screenX(0, 0));
        }
    }

    @Test
    void clippedTextKeepsWhatFitsAndMarksWhatIsCut() {
        try (Game g = new Game()) {
            RenderLog.clear();
            // At a width of 18, "Rex" fits whole. At a width of 30, "Rexanne" is cut to "Rexa",
            // and the ellipsis marks the cut, so the ellipsis counts inside the width.
            CodexDraw.drawClippedString(g.launcher.client().f_91062_, new PoseStack(), "Rex", 0, 0, 18, 0);
            CodexDraw.drawClippedString(g.launcher.client().f_91062_, new PoseStack(), "Rexanne", 0, 10, 30, 0);
            assertEquals(List.of("Rex", "Rexa…"), RenderLog.texts().stream().map(RenderLog.Text::text).toList());
        }
    }

    @Test
    void tooltipsOverCompanionsPartyModifiersAndProgress() {
        try (Game g = new Game()) {
            openCodex(g);
            String row = g.run("screen " + REX_ROW);
            // Rex is at level 5 with no XP yet, so the progress reads 0 / 500.
            assertTrue(row.contains("tooltip (250,85)\n  Rex\n  Level: 5\n  Progress: 0 / 500\n"), row);
            assertTrue(row.contains("  Hearts: 3 / 5\n") && row.contains("  Left-click - add to / remove from party\n"), row);
            assertTrue(g.run("screen " + REX_TEMPORAL).contains(")\n  Haste\n  Temporal length: 5min\n"));
            assertTrue(g.run("screen " + REX_RELIC).contains(")\n  Speed\n"));
            String xp = g.run("screen " + REX_XP);
            // The XP bar has its own tooltip. It shows only the progress line, without the name
            // line from the row tooltip.
            assertTrue(xp.contains(")\n  Progress: 0 / 500\n") && !xp.contains("  Rex\n"), xp);
            assertTrue(g.run("screen " + SEARCH_HELP).contains("  Search syntax\n"));
            // Rex staged in the party: his icon's tooltip and the party's modifier summary.
            g.run("click " + REX_ROW);
            // Once Rex is staged, his icon appears in the party panel around x 374. The points
            // below it hover his temporal, his relic, and the party's sleep-time line.
            String member = g.run("screen 374 82");
            assertTrue(member.contains("  Rex\n") && member.contains("  Left-click - set as leader\n")
                    && member.contains("  Right-click - remove from party\n"), member);
            assertTrue(g.run("screen 374 112").contains(")\n  Haste\n"));
            assertTrue(g.run("screen 374 136").contains(")\n  Speed\n"));
            assertTrue(g.run("screen 374 70").contains("  Sleep time - companion default\n"));
        }
    }

    @Test
    void drawersOpenCloseTabsFilterAndSearchSyntax() throws Exception {
        try (Game g = new Game()) {
            // With the drawer shut, only its ◀ handle is drawn, at (140,84).
            assertTrue(openCodex(g).contains("text (140,84) ◀"));
            assertTrue(g.run("screen " + FILTERS).contains(")\n  Filters\n"));
            String open = slide(g, "click " + FILTERS);
            // When open, the drawer draws ✕ at the handle and ≡ above its rows.
            assertTrue(open.contains("text (116,84) ✕") && open.contains("text (133,79) ≡"), open);
            assertTrue(g.run("screen " + ROW_2).contains(")\n  Haste\n"));
            String haste = g.run("click " + ROW_2, "screen 0 0");
            // The Haste tab leaves one of the two companions shown. Rex holds the Haste temporal
            // and Bella has none, so "1 / 2" reads shown over total.
            assertTrue(haste.contains(") 1 / 2\n") && haste.contains(") Rex\n") && !haste.contains(") Bella\n"), haste);
            assertTrue(g.run("click " + ROW_ALL, "screen 0 0").contains(") Bella\n"));
            g.run("click " + ROW_2, "click " + ROW_2);
            // The second of the two clicks lands on the tab that is already active, and that
            // returns the filter to All.
            assertTrue(g.run("screen 0 0").contains(") Bella\n"), "clicking the active tab goes back to All");
            String closed = slide(g, "click " + OPEN_HANDLE);
            assertTrue(closed.contains("text (140,84) ◀") && !closed.contains("≡"), closed);

            // The parties drawer appears with a saved party; opening it hides the filters handle.
            g.run("click " + REX_ROW, "click " + SAVE_PARTY, "type Duo", "press 257");
            assertTrue(g.run("screen " + PARTIES).contains(")\n  Saved parties\n"));
            String parties = slide(g, "click " + PARTIES);
            // The open parties drawer hides the filters drawer's ◀ handle.
            assertTrue(parties.contains("text (116,84) ✕") && !parties.contains("◀"), parties);
            // The saved party's entry reads RexDuo: the typed Duo follows what the name field
            // already held.
            assertTrue(g.run("screen 130 90").contains(")\n  RexDuo\n"));
            // Once the parties drawer is shut again, its ◀ handle shows lower down, at y 118.
            assertTrue(slide(g, "click " + OPEN_HANDLE).contains("text (140,118) ◀"));

            // The search box takes CodexSearch's syntax: names, levels, modifiers, negation, status.
            g.run("click " + SEARCH);
            // Each pair holds a query and the one companion it should leave. Rex is at level 5
            // with Speed as a relic. Bella is at level 2 with neither.
            String[][] searches = {{"#lvl>=3", "Rex"}, {"#!speed", "Bella"}, {"be #pet #lvl<3", "Bella"}, {"#has", "Rex"}};
            for (String[] s : searches) {
                String shown = g.run("type " + s[0], "screen 0 0");
                assertTrue(shown.contains(") 1 / 2\n") && shown.contains(") " + s[1] + "\n"), s[0] + ":\n" + shown);
                // The key is pressed once per typed character, because the next query expects the
                // box empty.
                for (int i = 0; i < s[0].length(); i++) g.run("press 259");
            }
            // The x at the end of the query makes "#lvl<3x" match neither companion, so the count
            // falls to "0 / 2".
            assertTrue(g.run("type #lvl<3x", "screen 0 0").contains(") 0 / 2\n"));
        }
    }

    @Test
    void guiStateSavedAndRestoredOnTheNextOpening() throws Exception {
        try (Game g = new Game()) {
            openCodex(g);
            slide(g, "click " + FILTERS);
            // Esc closes the codex, and the closing writes the GUI file that is read on the next
            // line.
            g.run("click " + ROW_2, "press 256");
            JsonObject saved = JsonParser.parseString(Files.readString(GUI_FILE)).getAsJsonObject();
            assertTrue(saved.get("tabsOpen").getAsBoolean());
            assertFalse(saved.get("partiesOpen").getAsBoolean());
            // The active tab is stored by the modifier id of the temporal, behind the temporal:
            // prefix, rather than by its position in the list.
            assertEquals("temporal:the_vault:haste", saved.get("activeTab").getAsString());

            // A fresh opening after a restart: the drawer and the tab come back once the server's state is in.
            restartClient();
            // After the reset, only the file holds the state. The reopened screen shows the open
            // drawer and the Haste filter again.
            String reopened = g.run("use Steve 0 64 0", "screen 0 0");
            assertTrue(reopened.contains("text (133,79) ≡") && reopened.contains(") 1 / 2\n"), reopened);
            assertTrue(CodexGuiConfig.tabsOpen);

            // Back to All, drawer shut; a saved party's drawer left open comes back the same way.
            Thread.sleep(250);
            // The wait lets the restored drawer finish sliding before its tab row is clicked. That
            // click hits the active tab and returns to All.
            g.run("screen 0 0", "click " + ROW_2);
            slide(g, "click " + OPEN_HANDLE);
            // Enter is pressed without typing, so this party keeps the name field's text, and the
            // drawer lists it as Rex.
            g.run("click " + REX_ROW, "click " + SAVE_PARTY, "press 257");
            slide(g, "click " + PARTIES);
            g.run("press 256");
            restartClient();
            g.run("use Steve 0 64 0", "screen 0 0");
            Thread.sleep(250);
            // The drawer slide and the restore need the wait before the frame shows ✕ at the
            // handle and the party entry.
            String parties = g.run("screen 130 90");
            assertTrue(parties.contains("text (116,84) ✕") && parties.contains(")\n  Rex\n"), parties);
            saved = JsonParser.parseString(Files.readString(GUI_FILE)).getAsJsonObject();
            // The second save shows both flags turned around: the filters drawer is shut and the
            // parties drawer is open.
            assertFalse(saved.get("tabsOpen").getAsBoolean());
            assertTrue(saved.get("partiesOpen").getAsBoolean());
        }
    }
}
