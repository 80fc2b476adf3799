package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PartyData;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.data.SavedParty;
import hu.sellalix.companioncodex.companion.party.PartySizeBonusRegistry;
import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.config.CodexGuiConfig;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.network.codex.ServerboundCodexActionPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundCyclePartySelectionPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundCyclePartySelectionPacket.Direction;
import hu.sellalix.companioncodex.network.codex.ServerboundSetPartyLeaderPacket;
import iskallia.vault.item.CompanionItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 20 and 24: party, presets, refresh and selection cycling, driven from the codex screen. */
class PartyScreenJobsTest {

    // Screen positions (the codex screen's layout): roster rows (sorted by level, then name) and buttons.
    private static final String ROW1 = "click 200 80", ROW2 = "click 200 114", ROW3 = "click 200 148";
    private static final String ASSEMBLE = "click 380 201", CLEAR = "click 441 201", SAVE_OR_DELETE = "click 479 64";

    /** Logs Steve in, places a codex, deposits the companions (name and give words) and opens it. */
    private static String openCodex(Game g, String... companions) {
        // A client whose codex drawers were last left closed, on All.
        CodexGuiConfig.ensureLoaded();
        CodexGuiConfig.tabsOpen = CodexGuiConfig.partiesOpen = false;
        CodexGuiConfig.activeTab = "all";
        g.run("login Steve op", "give Steve companioncodex:companion_codex", "place Steve 2 64 0");
        for (String c : companions) g.run("give Steve companion " + c + " owner=Steve", "sneakuse Steve 2 64 0");
        return g.run("use Steve 2 64 0", "screen");
    }

    private static PlayerCompanionStorage storage(Game g) {
        return CompanionStorageRegistry.getActive(g.launcher.player("Steve"));
    }

    private static UUID id(Game g, String name) {
        for (ItemStack s : storage(g).snapshot())
            if (name.equals(CompanionItem.getPetName(s))) return CompanionItem.getCompanionUUID(s);
        throw new AssertionError("no companion " + name);
    }

    private static List<UUID> party(Game g) {
        return storage(g).getParty().map(PartyData::members).orElse(List.of());
    }

    /** The drawers slide open on the wall clock; the next frame after this shows them fully open. */
    private static void letDrawerOpen(Game g, String handleClick) throws InterruptedException {
        g.run(handleClick);
        Thread.sleep(250);
        g.run("screen");
    }

    @Test
    void partyFromTheScreen() throws Exception {
        try (Game g = new Game()) {
            assertTrue(openCodex(g, "Rex level=5", "Bella level=3", "Coco").contains("Party 0/2"));
            UUID rex = id(g, "Rex"), bella = id(g, "Bella"), coco = id(g, "Coco");

            // Three picked, the party holds two: the third click is ignored at the cap.
            String out = g.run(ROW1, ROW2, ROW3, ASSEMBLE, "screen");
            assertEquals(List.of(rex, bella), party(g));
            assertTrue(out.contains("Party 2/2"), out);

            // Left-click on the second party cell makes it the leader (its own packet).
            g.run("click 402 85");
            assertEquals(bella, storage(g).getParty().orElseThrow().leader().orElseThrow());

            // The favourite star: the tag is kept on the stored companion, and the row shows it.
            out = g.run("click 180 147", "screen");
            assertTrue(storage(g).findByCompanionUUID(coco).orElseThrow().m_41783_().m_128471_("CodexFavourite"));
            assertTrue(out.contains("text (179,146) ★"), out);

            // The search box filters the grid by name.
            out = g.run("click 200 64", "type coc", "screen");
            assertTrue(out.contains("Coco") && !out.contains("Rex") && !out.contains("Bella"), out);
            out = g.run("press 259", "press 259", "press 259", "screen");
            assertTrue(out.contains("Rex"), out);

            // The filter drawer now has a Favourites tab: it shows only favourites; clicked again, All.
            letDrawerOpen(g, "click 144 100");
            out = g.run("click 135 101", "screen");
            assertTrue(out.contains("Coco") && !out.contains("Rex"), out);
            out = g.run("click 135 101", "click 142 86", "screen");
            assertTrue(out.contains("Rex") && out.contains("Coco"), out);

            g.run(CLEAR);
            assertTrue(storage(g).getParty().isEmpty());
            assertTrue(g.run("screen").contains("No party assembled"));
        }
    }

    @Test
    void presetsFromTheScreen() throws Exception {
        try (Game g = new Game()) {
            openCodex(g, "Rex level=5 relic=0:1:the_vault:wisdom",
                    "Bella level=3 relic=0:1:the_vault:wisdom;1:1:the_vault:haste", "Coco");
            UUID rex = id(g, "Rex"), bella = id(g, "Bella");

            // Save: the dialog offers the leader's name and the party's most common relic as the icon;
            // the badge cycles the icon, the name is typed over.
            String out = g.run(ROW1, ROW2, ASSEMBLE, SAVE_OR_DELETE, "screen");
            assertTrue(out.contains("Save party") && out.contains("\"Rex\" [focused]"), out);
            g.run("press 259", "press 259", "press 259", "type Boss run", "click 236 174", "click 392 204");
            List<SavedParty> saved = storage(g).savedParties();
            assertEquals(1, saved.size());
            assertEquals("Boss run", saved.get(0).name());
            assertEquals(new ResourceLocation("the_vault", "haste"), saved.get(0).icon());
            assertEquals(List.of(rex, bella), saved.get(0).members());
            assertEquals(rex, saved.get(0).leader());

            // Load: with the party cleared, the preset from the party drawer is staged, then assembled.
            g.run(CLEAR);
            letDrawerOpen(g, "click 142 120");
            assertTrue(g.run("screen 136 82").contains("Boss run"));
            out = g.run("click 136 82", ASSEMBLE, "screen 479 64");
            assertEquals(List.of(rex, bella), party(g));
            assertTrue(out.contains("Delete this saved party"), out);

            // Delete: the header button of a party matching a preset deletes that preset.
            g.run(SAVE_OR_DELETE);
            assertTrue(storage(g).savedParties().isEmpty());
        }
    }

    @Test
    void openScreenPollsAndLoginPushes() {
        try (Game g = new Game()) {
            CodexConfig.Codex before = CodexConfig.get().codex;
            g.run("login Steve op", "tick 1");
            assertEquals(0L, CodexClientCache.lastSyncMs, "nothing is sent on the first tick");
            assertSame(before, CodexConfig.get().codex);
            g.run("tick 1");
            assertTrue(CodexClientCache.lastSyncMs > 0, "codex state sent two ticks after login");
            assertNotSame(before, CodexConfig.get().codex, "config applied from the sync packet");
            assertEquals(storage(g).contentChecksum(), CodexClientCache.lastChecksum);
            g.run("logout Steve");
        }
        try (Game g = new Game()) {
            openCodex(g, "Rex");
            int period = CodexConfig.get().codex.codexRefreshPollSeconds * 20;
            // In step with the server (after the login push): the polls push nothing.
            g.run("tick 2");
            CodexClientCache.lastSyncMs = 0;
            g.run("tick " + (2 * period - 2));
            assertEquals(0L, CodexClientCache.lastSyncMs);
            // A stale checksum is answered at the next poll, and not before.
            long checksum = CodexClientCache.lastChecksum;
            CodexClientCache.lastChecksum = checksum + 1;
            g.run("tick " + (period - 1));
            assertEquals(0L, CodexClientCache.lastSyncMs);
            g.run("tick 1");
            assertTrue(CodexClientCache.lastSyncMs > 0);
            assertEquals(checksum, CodexClientCache.lastChecksum);
            // So is an editor or heal flag that differs from the server's.
            for (int flag = 0; flag < 2; flag++) {
                CodexClientCache.lastSyncMs = 0;
                if (flag == 0) CodexClientCache.editorAvailable = true; else CodexClientCache.healAvailable = true;
                g.run("tick " + period);
                assertTrue(CodexClientCache.lastSyncMs > 0);
                assertFalse(CodexClientCache.editorAvailable || CodexClientCache.healAvailable);
            }
            // Closed, the screen polls no more.
            g.run("close");
            CodexClientCache.lastChecksum = checksum + 1;
            CodexClientCache.lastSyncMs = 0;
            g.run("tick " + 2 * period);
            assertEquals(0L, CodexClientCache.lastSyncMs);
        }
    }

    @Test
    void partySelectionCycles() {
        try (Game g = new Game()) {
            openCodex(g, "Rex level=5 extra=the_vault:a,the_vault:b", "Bella level=3");
            UUID rex = id(g, "Rex"), bella = id(g, "Bella");
            g.run(ROW1, ROW2, ASSEMBLE);
            PartyData party = storage(g).getParty().orElseThrow();
            assertEquals(rex, party.selectedTemporal().orElseThrow());

            // Without a crest worn, nothing moves.
            cycle(Direction.FORWARD);
            assertEquals(0, storage(g).getParty().orElseThrow().selectedSlot());

            g.run("click 420 45", "close", "equip Steve 0");
            // Rex spans three slots (two extra temporals), Bella one; the selection wraps both ways.
            Object[][] steps = {{Direction.FORWARD, rex, 1}, {Direction.FORWARD, rex, 2}, {Direction.FORWARD, bella, 0},
                    {Direction.FORWARD, rex, 0}, {Direction.BACKWARD, bella, 0}, {Direction.BACKWARD, rex, 2}};
            for (Object[] step : steps) {
                cycle((Direction) step[0]);
                party = storage(g).getParty().orElseThrow();
                assertEquals(List.of(step[1], step[2]), List.of(party.selectedTemporal().orElseThrow(), party.selectedSlot()));
                assertEquals(List.of(step[1], step[2]), List.of(CodexClientCache.selectedTemporal, CodexClientCache.selectedSlot));
            }
        }
    }

    @Test
    void partySizeCapsTheParty() {
        try (Game g = new Game()) {
            openCodex(g, "A", "B", "C", "D", "E", "F", "G");
            List<UUID> all = storage(g).snapshot().stream().map(CompanionItem::getCompanionUUID).toList();
            List<UUID> withUnknown = new java.util.ArrayList<>(all);
            withUnknown.add(0, UUID.randomUUID());
            try {
                // Unknown companions are dropped before the cap: base size 2.
                setParty(withUnknown);
                assertEquals(all.subList(0, 2), party(g));
                // The vault level's tier raises it (80: 4) ...
                g.run("vault level Steve 80");
                setParty(all);
                assertEquals(all.subList(0, 4), party(g));
                // ... and registered bonuses add to it; negative and failing ones count nothing.
                PartySizeBonusRegistry.register("test:two", p -> 2);
                PartySizeBonusRegistry.register("test:negative", p -> -5);
                PartySizeBonusRegistry.register("test:failing", p -> { throw new IllegalStateException("no"); });
                setParty(all);
                assertEquals(all.subList(0, 6), party(g));
                // The screen shows the size the server computes, clamped to 50.
                PartySizeBonusRegistry.register("test:two", p -> 100);
                assertTrue(g.run(CLEAR, "screen").contains("Party 0/50"));
                // Without the codex menu open the server takes no party.
                g.run("close");
                setParty(all);
                assertTrue(party(g).isEmpty());
            } finally {
                for (String id : List.of("test:two", "test:negative", "test:failing")) PartySizeBonusRegistry.unregister(id);
            }
        }
    }

    @Test
    void presetRulesAndLimit() throws Exception {
        try (Game g = new Game()) {
            openCodex(g, "Rex level=5", "Bella level=3");
            UUID rex = id(g, "Rex"), bella = id(g, "Bella");
            // An empty party, or one of companions not in the codex, saves nothing.
            assertTrue(savePreset(g, List.of(), null, "Empty").contains("Nothing to save - the party is empty."));
            assertTrue(savePreset(g, List.of(UUID.randomUUID()), null, "Ghosts").contains("Nothing to save"));
            assertTrue(storage(g).savedParties().isEmpty());
            // A leader outside the party falls back to the first member; a blank name to "Party"; no NUL, no icon.
            savePreset(g, List.of(rex, bella), UUID.randomUUID(), "  ");
            SavedParty first = storage(g).savedParties().get(0);
            assertEquals(List.of("Party", rex), List.of(first.name(), first.leader()));
            assertEquals(null, first.icon());

            // Loading over a staged party asks first; a companion gone since is reported missing.
            g.run(ROW1, "click 200 114 1");
            assertTrue(storage(g).findByCompanionUUID(bella).isEmpty());
            letDrawerOpen(g, "click 142 120");
            String out = g.run("click 136 82", "screen");
            assertTrue(out.contains("Replace current party?"), out);
            out = g.run("press 257", "screen");
            assertTrue(out.contains("Loaded Party - 1 companion(s) missing."), out);
            assertTrue(out.contains("Party 1/2"), out);

            // 32 presets at most.
            for (int i = 2; i <= 32; i++) savePreset(g, List.of(rex), null, "P" + i);
            assertEquals(32, storage(g).savedParties().size());
            assertTrue(savePreset(g, List.of(rex), null, "P33").contains("Preset limit reached (32)."));
            assertEquals(32, storage(g).savedParties().size());
            action(ServerboundCodexActionPacket.Action.DELETE_PARTY, List.of(), null, "no-such-id");
            assertEquals(32, storage(g).savedParties().size());
            action(ServerboundCodexActionPacket.Action.DELETE_PARTY, List.of(), null, first.id());
            assertEquals(31, storage(g).savedParties().size());
            assertTrue(storage(g).findPreset(first.id()).isEmpty());
        }
    }

    @Test
    void cyclingAndLeaderEdges() {
        try (Game g = new Game()) {
            openCodex(g, "Rex level=5", "Bella");
            UUID bella = id(g, "Bella");
            g.run("click 420 45", "close", "equip Steve 0", "tick 2");
            // Crest worn but no party: nothing changes and nothing is pushed.
            CodexClientCache.lastSyncMs = 0;
            cycle(Direction.FORWARD);
            assertTrue(storage(g).getParty().isEmpty());
            assertEquals(0L, CodexClientCache.lastSyncMs);
            // A leader that is not in the party leaves it as it was.
            g.run("use Steve 2 64 0", ROW1, ASSEMBLE);
            UUID leader = storage(g).getParty().orElseThrow().leader().orElseThrow();
            CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundSetPartyLeaderPacket(bella));
            assertEquals(leader, storage(g).getParty().orElseThrow().leader().orElseThrow());
            // One member of one slot: cycling stays on it.
            cycle(Direction.BACKWARD);
            assertEquals(List.of(leader, 0), List.of(CodexClientCache.selectedTemporal, CodexClientCache.selectedSlot));
        }
    }

    @Test
    void searchSyntaxAndTemporalTab() throws Exception {
        try (Game g = new Game()) {
            openCodex(g, "Rex level=5 relic=0:1:the_vault:wisdom", "Bella level=3 temporal=the_vault:haste", "Coco");
            g.run("click 200 64");
            // Name words, level comparisons, negation and modifier text, all ANDed.
            String[][] queries = {{"#lvl>=3", "Rex Bella"}, {"#!lvl>=3", "Coco"}, {"#wisdom", "Rex"}, {"#HASTE", "Bella"},
                    {"e #lvl<5", "Bella"}, {"", "Rex Bella Coco"}};
            for (String[] q : queries) {
                if (!q[0].isEmpty()) g.run("type " + q[0]);
                assertEquals(q[1], shownNames(g.run("screen")), q[0]);
                for (int i = 0; i < q[0].length(); i++) g.run("press 259");
            }
            // A temporal carried by a companion gets its own tab.
            letDrawerOpen(g, "click 144 100");
            assertEquals("Bella", shownNames(g.run("click 135 101", "screen")));
            g.run("click 135 101", "click 142 86");
        }
    }

    /** The companion names the roster shows, top to bottom. */
    private static String shownNames(String screen) {
        return java.util.regex.Pattern.compile("text \\(188,\\d+\\) (\\w+)").matcher(screen).results()
                .map(m -> m.group(1)).collect(java.util.stream.Collectors.joining(" "));
    }

    private static void setParty(List<UUID> members) {
        action(ServerboundCodexActionPacket.Action.SET_PARTY, members, null, "");
    }

    /** Sends SAVE_PARTY as the save dialog does (name, then NUL and the icon when one is set); returns the chat. */
    private static String savePreset(Game g, List<UUID> members, UUID leader, String name) {
        action(ServerboundCodexActionPacket.Action.SAVE_PARTY, members, leader, name);
        return g.run("tick 0");
    }

    private static void action(ServerboundCodexActionPacket.Action action, List<UUID> list, UUID uuid, String text) {
        CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundCodexActionPacket(action, -1, uuid, list, text));
    }

    /** As the client would send it: no screen or key sends this packet. */
    private static void cycle(Direction direction) {
        CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundCyclePartySelectionPacket(direction));
    }
}
