/*
 * Tests the in-vault temporal features of an assembled party. These are the hold-to-open wheel
 * that activates the hovered temporal, the server's activation rules and duration caps, and the
 * party HUD with its settings file. Each test builds the same two-companion party through party,
 * which registers modifiers, deposits companions, clicks them into the party on the codex screen,
 * assembles, and equips the crest. Activations go either through the wheel or straight through the
 * activate helper's packet. The server's reply is read from the chat in the tick output, and the
 * added modifiers from the player's vault. The HUD file is restored in a finally block, so a
 * failed assertion cannot leave changed settings for other tests.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.client.hud.CompanionHudConfig;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.network.codex.ServerboundActivatePartyTemporalPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundCodexActionPacket;
import iskallia.vault.core.vault.Modifiers;
import iskallia.vault.core.vault.Vault;
import iskallia.vault.core.vault.modifier.spi.ModifierContext;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.world.data.ServerVaults;
import org.junit.jupiter.api.Test;

/** Jobs 18 (temporal wheel) and 19 (party HUD). */
class TemporalHudJobsTest {

    /**
     * The client HUD settings file that is written on each hudset change and read by
     * CompanionHudConfig.load.
     */
    static final Path HUD_FILE = Path.of("vault-settings", "companion_hud.json");

    /**
     * Steve deposits Rex (haste; extras speed, luck) and Bo (wealth; extras speed, haste, wealth) by sneak-use,
     * clicks Rex (the leader) then Bo into the party on the codex screen, assembles, gets and wears the crest.
     * luck stays unregistered.
     */
    static void party(Game g, String rex, String bo) {
        // All three modifiers are registered before the companions are given, so the temporal and
        // extra ids resolve. Luck is not registered, which leaves Rex one entry short.
        g.run("modifier the_vault:haste Haste", "modifier the_vault:speed Speed", "modifier the_vault:wealth Wealth",
                "login Steve op", "give Steve companioncodex:companion_codex", "place Steve 0 64 2",
                "give Steve companion Rex owner=Steve " + rex, "give Steve companion Bo owner=Steve " + bo,
                "select Steve 0", "sneakuse Steve 0 64 2", "select Steve 1", "sneakuse Steve 0 64 2",
                "use Steve 0 64 2", "tick", "screen");
        clickText(g, "Rex");
        clickText(g, "Bo");
        // These clicks assemble the party and take the crest. Closing the codex and equipping the
        // crest must come before the wheel or the HUD is used.
        g.run("click 390 201", "tick", "click 450 48", "tick", "close", "equip Steve 0", "bind 82");
    }

    static void party(Game g) {
        // With the default loadouts, Rex has three usable entries (his main temporal plus speed;
        // luck is unregistered) and Bo has four (his main temporal plus three extras). That makes
        // seven wheel and HUD entries.
        party(g, "temporal=the_vault:haste extra=the_vault:speed,the_vault:luck",
                "temporal=the_vault:wealth extra=the_vault:speed,the_vault:haste,the_vault:wealth");
        assertEquals(2, CodexClientCache.partyMembers.size());
    }

    static void clickText(Game g, String text) {
        // The first drawn match is clicked, 6 px right of where the text starts, so the click
        // lands on the row and not on its edge.
        RenderLog.Text t = RenderLog.texts().stream().filter(x -> x.text().equals(text)).findFirst().orElseThrow();
        g.run("click " + (t.x() + 6) + " " + t.y());
    }

    /** Sends the activation packet for this companion and slot, as the wheel does. */
    static String activate(Game g, UUID id, int slot) {
        // The packet goes out from the client, and the following tick lets the server handle it.
        // The tick output carries the chat reply.
        CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundActivatePartyTemporalPacket(id, slot));
        return g.run("tick");
    }

    static UUID uuid(String name) {
        // The UUID is looked up by pet name among the companions cached on the client. The first
        // match wins.
        return CodexClientCache.companions.stream().filter(s -> CompanionItem.getPetName(s).equals(name))
                .map(CompanionItem::getCompanionUUID).findFirst().orElseThrow();
    }

    static Vault vault(Game g) {
        // This fails if Steve is not in a vault, so call it only after "vault start".
        return ServerVaults.get(g.launcher.player("Steve").f_19853_).orElseThrow();
    }

    @Test
    void wheelActivatesTheHoveredTemporal() {
        try (Game g = new Game()) {
            party(g);
            g.run("vault start Steve", "tick");
            // The wheel opens while the bind is held, and hovering 320 110 aims at Rex's main
            // temporal.
            String wheel = g.run("hold", "tick", "screen 320 110");
            assertTrue(wheel.contains("screen: CompanionTemporalWheelScreen"), wheel);
            assertTrue(wheel.contains(") Haste\n") && wheel.contains(") Rex (Leader)\n"), wheel);
            // Splitting on the label with a limit of -1 yields one more piece than there are
            // matches, so the length minus 1 counts the labels. The seven entries plus the hovered
            // entry's own line make 8.
            assertEquals(8, wheel.split("\\) 5m\n", -1).length - 1, wheel); // 7 entries, and the hovered one
            String out = g.run("release", "tick", "screen");
            assertTrue(out.contains("Steve [chat] Steve's Companion added Haste for 5:00."), out);
            assertTrue(out.contains("screen: none"), out);
            Modifiers.Entry added = vault(g).get(Vault.MODIFIERS).getEntries().get(0);
            assertEquals("the_vault:haste", added.modifier().getId().toString());
            // 6000 ticks is the 5:00 from the chat line, at 20 ticks a second.
            assertEquals(6000, added.context().get(ModifierContext.TICKS_LEFT));
            // Marked used: the entry is spent, hovering it cancels, releasing sends nothing.
            wheel = g.run("hold", "tick", "screen 320 110");
            assertTrue(wheel.contains(") Cancel\n") && !wheel.contains(") Haste\n"), wheel);
            out = g.run("release", "tick");
            assertFalse(out.contains("[chat]"), out);
            // The release on a spent entry adds nothing, so the vault still holds one modifier.
            assertEquals(1, vault(g).get(Vault.MODIFIERS).getEntries().size());
        }
    }

    @Test
    void durationsHalveFromTheCapAndRefusals() {
        try (Game g = new Game()) {
            party(g);
            UUID rex = CodexClientCache.partyMembers.get(0), bo = CodexClientCache.partyMembers.get(1);
            // Before any vault is started, the server refuses with a message and adds nothing.
            assertTrue(activate(g, rex, 0).contains("Steve [chat] §7Party is not in a vault."));
            g.run("vault start Steve", "tick");
            // Leader: full, then the non-leader cap; non-leader: cap, cap/2, cap/4, then the 60 s floor.
            assertTrue(activate(g, rex, 0).contains("Companion added Haste for 5:00."));
            assertTrue(activate(g, rex, 1).contains("Companion added Speed for 5:00."));
            assertTrue(activate(g, bo, 0).contains("Companion added Wealth for 5:00."));
            assertTrue(activate(g, bo, 1).contains("Companion added Speed for 2:30 (capped)"));
            assertTrue(activate(g, bo, 2).contains("Companion added Haste for 1:15 (capped)"));
            assertTrue(activate(g, bo, 3).contains("Companion added Wealth for 1:00 (capped)"));
            // The ticks trace the rule in seconds at 20 ticks a second. The leader's two entries
            // and Bo's first get 300 s each, which is 6000 ticks. Bo's later entries halve to 150
            // s (3000) and then 75 s (1500). The next halving, 37.5 s, is raised to the 60 s
            // floor, which gives 1200.
            assertEquals(List.of(6000, 6000, 6000, 3000, 1500, 1200), vault(g).get(Vault.MODIFIERS).getEntries()
                    .stream().map(e -> e.context().get(ModifierContext.TICKS_LEFT)).toList());
            assertTrue(activate(g, rex, 0).contains("§7Already used this temporal in this vault."));
            assertTrue(activate(g, bo, 2).contains("§7Already used this temporal in this vault."));
            // Rex's slot 2 is luck, the unregistered extra, so the server treats it as
            // unavailable.
            assertTrue(activate(g, rex, 2).contains("§7That temporal is unavailable."));
            assertEquals(6, vault(g).get(Vault.MODIFIERS).getEntries().size());
            g.run("vault leave Steve");
            // Leaving the vault ends the party, so even a fresh slot is refused.
            assertTrue(activate(g, rex, 0).contains("§7No party assembled."));
        }
    }

    @Test
    void retiredRestingAndOutsideTheBoundVaultAreRefused() {
        try (Game g = new Game()) {
            // The screen keeps retired and resting companions out; the server takes them (as from a saved party).
            party(g, "temporal=the_vault:haste hearts=0", "temporal=the_vault:wealth cooldown=600");
            assertTrue(CodexClientCache.partyMembers.isEmpty());
            UUID rex = uuid("Rex"), bo = uuid("Bo");
            g.run("use Steve 0 64 2", "tick");
            // The party is set straight from their UUIDs with the same action packet the screen
            // sends, which goes around the screen's checks.
            CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundCodexActionPacket(
                    ServerboundCodexActionPacket.Action.SET_PARTY, -1, null, List.of(rex, bo)));
            g.run("tick", "close", "vault start Steve", "tick");
            String wheel = g.run("hold", "tick", "screen 320 110");
            assertTrue(wheel.contains(") Cancel\n"), wheel); // both spent
            g.run("release", "tick");
            assertTrue(activate(g, rex, 0).contains("§7Selected companion is retired."));
            // The regex allows any final seconds digit, because the remaining rest keeps ticking
            // down while the test runs.
            assertTrue(activate(g, bo, 0).matches("(?s).*§7That companion is still resting \\(9m 5\\ds left\\)\\..*"));
            assertTrue(vault(g).get(Vault.MODIFIERS).getEntries().isEmpty());
        }
        try (Game g = new Game()) {
            party(g);
            UUID rex = CodexClientCache.partyMembers.get(0);
            // The vault is started, and then the server is stopped and started again. Steve comes
            // back outside any vault while his party stays bound to it.
            g.run("vault start Steve", "tick", "stop", "start");
            // Back after a restart outside the vault, the party still bound: a new crest from the codex.
            g.run("login Steve op", "give Steve companioncodex:companion_codex", "place Steve 0 64 2",
                    "use Steve 0 64 2", "tick", "click 450 48", "tick", "close", "equip Steve 0");
            // With the new crest worn outside the bound vault, activation is refused.
            assertTrue(activate(g, rex, 0).contains("§7You're not inside a vault."));
        }
    }

    @Test
    void partyHudShowsTheRowAndItsSettingsAreSavedAndLoaded() throws Exception {
        try (Game g = new Game()) {
            party(g);
            g.run("vault start Steve", "tick");
            // Rex's three entries 4 px apart, then Bo's four, 14 px on; the row centred below the screen centre.
            assertEquals("""
                    text (248,197) 5m
                    text (268,197) 5m
                    text (288,197) 5m
                    text (318,197) 5m
                    text (338,197) 5m
                    text (358,197) 5m
                    text (378,197) 5m
                    """, g.run("hud"));
            g.run("hold", "tick", "screen 320 110", "release", "tick");
            String hud = g.run("hud");
            // Rex's main temporal was used through the wheel, so it keeps its place but loses its
            // duration label.
            assertFalse(hud.contains("(248,197)"), hud); // the used main temporal lost its label
            assertTrue(hud.contains("(268,197) 5m"), hud);

            assertEquals("Stacking: Left\n", g.run("hudset companion_party stack_dir"));
            // The argument 0.15 results in a maximum of 4 per row.
            assertEquals("Max per row: 4\n", g.run("hudset companion_party max_per_row 0.15"));
            g.run("hudset companion_party size 1", "hudset companion_party position LEFT TOP 200 20",
                    "hudset companion_party wheelScale 0");
            assertEquals("Enabled: Off\n", g.run("hudset companion_party enabled"));
            // With the HUD disabled, nothing is drawn at all.
            assertEquals("", g.run("hud"));
            String saved = Files.readString(HUD_FILE);
            // The file stores each setting as it stands after the changes: size 1 became a scale
            // of 1.5 and wheelScale 0 became 0.5. The stacking toggle shows as a RIGHT anchor.
            assertEquals("{\"partyHudH\":\"LEFT\",\"partyHudV\":\"TOP\",\"partyHudX\":200.0,\"partyHudY\":20.0,"
                    + "\"partyHudScale\":1.5,\"partyHudAnchorH\":\"RIGHT\",\"showTemporalDuration\":true,"
                    + "\"partyHudMaxPerRow\":4,\"partyHudEnabled\":false,\"temporalWheelScale\":0.5}", saved);

            // Loaded as the game starts (enabled again in the file): four a row at 1.5 times, the rows flush
            // right at x 200, the used main temporal still without its label.
            Files.writeString(HUD_FILE, saved.replace("false", "true"));
            CompanionHudConfig.load();
            // At 1.5 times, the 20 px step becomes 30 (103 to 133) and the 30 px group step
            // becomes 45 (133 to 178). Rows are 36 apart (45 to 81), with four entries each. Both
            // rows end at x 178, so they are flush right. The first row's first entry, the used
            // main temporal, has no label.
            assertEquals("""
                    text (103,45) 5m
                    text (133,45) 5m
                    text (178,45) 5m
                    text (118,81) 5m
                    text (148,81) 5m
                    text (178,81) 5m
                    """, g.run("hud"));
            assertEquals("Temporal duration: Off\n", g.run("hudset companion_party temporal_duration"));
            // Turning the duration off removes every HUD label, so the HUD output is empty even
            // though the entries are still there.
            assertEquals("", g.run("hud"));
            assertTrue(Files.readString(HUD_FILE).contains("\"showTemporalDuration\":false"));
            // The wheel at half size: a smaller ring, so this point (inside the hub at full size) aims at Speed.
            String wheel = g.run("hold", "tick", "screen 345 149");
            assertTrue(wheel.contains(") Speed\n"), wheel);
            g.run("release", "tick");
        } finally {
            // The settings file is deleted and the config reloaded even when an assertion fails,
            // so later tests start from default HUD settings.
            Files.deleteIfExists(HUD_FILE);
            CompanionHudConfig.load();
        }
    }
}
