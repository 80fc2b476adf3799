/*
 * Drives a headless game through the Game harness's scripted commands to check the codex block's
 * jobs end to end: config reload, ownership across a restart, opening, depositing and withdrawing.
 * Each test opens its own Game in try-with-resources. It then reads the text that g.run returns,
 * which mixes chat, action-bar, screen and inventory lines, and it checks server-side state
 * directly through the launcher's player objects and CompanionStorageRegistry. Tests that edit
 * codex.json share that file on disk and the CodexConfig singleton, so they restore the defaults
 * in finally blocks before another test reads the config.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.companion.block.CompanionCodexBlockEntity;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.data.SavedParty;
import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.registry.ModBlocks;
import iskallia.vault.item.CompanionItem;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The codex block jobs: config reload, placing and breaking, opening, depositing and withdrawing. */
class CodexBlockJobsTest {

    /**
     * The path is relative, so it resolves against the directory the tests run in; writeConfig and
     * restoreDefaultConfig both act on this one file.
     */
    private static final Path CONFIG = Path.of("config", "companioncodex", "codex.json");
    /**
     * The "place Steve 2 64 2" commands must match this position for the block-entity and
     * block-state lookups to find the codex.
     */
    private static final BlockPos CODEX = new BlockPos(2, 64, 2);
    /** The first row of the companion list, and the guide's info glyph and "Next" button. */
    private static final String ROW1 = "200 85", GUIDE = "432 64", NEXT = "400 267";

    /** Writes codex.json with a companion_codex block of the given pairs, as an operator edits it. */
    private static void writeConfig(String codexJson) throws Exception {
        // Overwrites the whole file, so only the given keys are present; nothing reaches
        // CodexConfig until a cc reload or CodexConfig.load runs.
        Files.writeString(CONFIG, "{\"companion_codex\": {" + codexJson + "}}");
    }

    /**
     * Deletes the edited file before loading again; in the other order the load would reread the
     * test's values and keep them in the shared config.
     */
    private static void restoreDefaultConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
        CodexConfig.load();
    }

    /**
     * Looks the player up by name through the launcher, so that player must be logged in to this
     * Game.
     */
    private static PlayerCompanionStorage storage(Game g, String name) {
        return CompanionStorageRegistry.getOrLoad(g.launcher.player(name));
    }

    /** The companion UUID of the stored companion with that name. */
    private static UUID stored(PlayerCompanionStorage storage, String name) {
        // Matches on the PetName string in each stored stack's tag; orElseThrow fails the test
        // with NoSuchElementException when no stored companion has that name, instead of returning
        // null.
        return storage.snapshot().stream().filter(s -> s.m_41783_().m_128461_("PetName").equals(name))
                .map(CompanionItem::getCompanionUUID).findFirst().orElseThrow();
    }

    /** Job 2: an operator's /cc reload reloads and normalises the file and syncs every online client; others can't run it. */
    @Test
    void configReloadReachesTheOpenGuide() throws Exception {
        // Job 2 in steps: a baseline guide page, a refused reload by a non-operator, then an
        // operator reload whose values must reach Steve's still-open screen.
        try (Game g = new Game()) {
            // Alex logs in with op and Steve without it; Steve opens the guide and pages forward
            // twice to the page that shows the shared and companion_challenge values.
            String out = g.run("login Steve", "login Alex op", "give Steve companioncodex:companion_codex",
                    "place Steve 2 64 2", "use Steve 2 64 2", "click " + GUIDE, "click " + NEXT, "click " + NEXT, "screen");
            // Baseline with the default config: 2 challenge stacks per extra companion.
            assertTrue(out.contains("each shared") && out.contains("2 companion_challenge"), out);

            // The file holds a curse_mode of "0", a cap of -7 and tiers listed with 90 before 65;
            // the asserts after Alex's reload show the normalised form of each.
            writeConfig("\"curse_mode\": \"0\", \"challenge_stacks_per_extra_companion\": 5,"
                    + " \"max_companions_per_player\": -7, \"level_tiers\": [{\"min_level\": 90, \"size\": 5},"
                    + " {\"min_level\": 65, \"size\": 3}]");
            // Steve has no op, so the command is unknown to him and nothing reloads: the open
            // guide still shows 2, and CodexConfig still holds 2.
            out = g.run("cmd Steve cc reload", "screen");
            assertTrue(out.contains("Steve [chat] Unknown command: cc"), out);
            assertTrue(out.contains("2 companion_challenge") && !out.contains("Curses are disabled"), out);
            assertEquals(2, CodexConfig.get().codex.challengeStacksPerExtraCompanion);

            // Alex runs it; Steve's open guide is rebuilt from the synced values.
            out = g.run("cmd Alex cc reload", "screen");
            assertTrue(out.contains("Alex [chat] §a[Companion Codex] §7config reloaded"), out);
            // The guide open on Steve's client now shows the new values, so the sync reached a
            // player other than the one who ran the command.
            assertTrue(out.contains("Curses are disabled") && out.contains("5 companion_challenge"), out);
            CodexConfig.Codex codex = CodexConfig.get().codex;
            // The cap of -7 from the file is stored as -1.
            assertEquals(-1, codex.maxCompanionsPerPlayer);
            // Index 0 now holds the 65 tier even though the file listed the 90 tier first.
            assertEquals(65, codex.levelTiers.get(0).minLevel);
            // Reload also writes the normalised file back to disk: the "0" curse mode reads "none"
            // there.
            assertTrue(Files.readString(CONFIG).contains("\"curse_mode\": \"none\""), Files.readString(CONFIG));
        } finally {
            // Runs even when an assertion fails, so the edited file can't carry over into the next
            // test.
            restoreDefaultConfig();
        }
    }

    /** Job 3: the placer is the owner, kept through a save and load; breaking drops the item; the streamer codex places. */
    @Test
    void placeAndBreakTheCodexBlock() {
        try (Game g = new Game()) {
            // Placing the codex is what records Steve as its owner.
            g.run("login Steve", "give Steve companioncodex:companion_codex", "place Steve 2 64 2");
            assertTrue(g.launcher.player("Steve").m_150109_().getSelected().m_41619_());
            // A restart saves the block entity with the world and loads it back.
            g.run("stop", "start", "login Steve");
            ServerPlayer steve = g.launcher.player("Steve");
            Level level = steve.f_19853_;
            // The cast throws if the block entity loaded back at CODEX is not a
            // CompanionCodexBlockEntity.
            CompanionCodexBlockEntity codex = (CompanionCodexBlockEntity) level.m_7702_(CODEX);
            // Both the owner's UUID and his name must survive the save and load.
            assertEquals(steve.m_142081_(), codex.getOwnerUUID());
            assertEquals("Steve", codex.getOwnerName());

            BlockState state = level.m_8055_(CODEX);
            // canEntityDestroy must answer false even for the owner; the scripted break that
            // follows still removes the block and drops it as an item.
            assertFalse(state.m_60734_().canEntityDestroy(state, level, CODEX, steve));
            String out = g.run("break Steve 2 64 2");
            assertTrue(out.contains("dropped 1 x Companion Codex"), out);
            assertTrue(level.m_8055_(CODEX).isAir());

            // The streamer codex item places its own block, the one registered as STREAMER_CODEX.
            g.run("give Steve companioncodex:streamer_codex", "place Steve 4 64 2");
            assertSame(ModBlocks.STREAMER_CODEX.get(), level.m_8055_(new BlockPos(4, 64, 2)).m_60734_());
        }
    }

    /** Job 4: using the block opens the screen filled from the state packet and remembers the codex; refused in a vault. */
    @Test
    void usingTheBlockOpensTheFilledScreen() {
        try (Game g = new Game()) {
            // A Companion Home goes right beside the codex at 3 64 2, and two companions are
            // deposited by sneak-use.
            g.run("login Steve", "give Steve companioncodex:companion_codex", "place Steve 2 64 2",
                    "give Steve the_vault:companion_home", "place Steve 3 64 2",
                    "give Steve companion Ash owner=Steve", "sneakuse Steve 2 64 2",
                    "give Steve companion Bo owner=Steve", "sneakuse Steve 2 64 2");
            PlayerCompanionStorage storage = storage(g, "Steve");
            ServerPlayer steve = g.launcher.player("Steve");
            UUID ash = stored(storage, "Ash");
            // The live party of Ash and a saved party named "Boss run" are set straight on the
            // server-side storage, so the state packet sent on opening has both to carry.
            storage.setParty(steve.m_20194_().m_129783_(), List.of(ash));
            storage.saveParty(steve.m_20194_().m_129783_(), new SavedParty("p1", "Boss run", List.of(ash), ash, null));

            // The snack in the inventory and the home beside the codex are what the healAvailable
            // and editorAvailable flags checked below reflect.
            String out = g.run("give Steve the_vault:companion_heal", "use Steve 2 64 2", "screen");
            assertTrue(out.contains("use: CONSUME") && out.contains("screen: CompanionCodexScreen"), out);
            assertTrue(out.contains("Ash") && out.contains("Bo") && out.contains("Party 1/2"), out);
            // CodexClientCache holds what the client received in the state packet, so reading it
            // checks what the server sent.
            assertEquals("Boss run", CodexClientCache.savedParties.get(0).name());
            assertTrue(CodexClientCache.editorAvailable && CodexClientCache.healAvailable && CodexClientCache.manualDeposit);
            // Opening the codex records its position and dimension in the player's storage.
            assertEquals(CODEX, storage.getLastCodexPos());
            assertEquals(new ResourceLocation("minecraft", "overworld"), storage.getLastCodexDim());

            // Inside a vault Steve places a fresh codex and tries to open it; the refusal comes as
            // a chat message and no screen opens.
            out = g.run("close", "vault start Steve", "give Steve companioncodex:companion_codex", "select Steve 1",
                    "place Steve 2 64 2", "use Steve 2 64 2", "screen");
            assertTrue(out.contains("Steve [chat] §7The Companion Codex is not available inside a vault."), out);
            assertTrue(out.contains("screen: none"), out);
        }
    }

    /** Job 5: a companion in hand, one worn in the head slot, and one shift-clicked in the open menu are stored. */
    @Test
    void depositFromHandHeadSlotAndMenu() {
        try (Game g = new Game()) {
            // Sneak-use with a companion held in the hand stores it in the codex.
            String out = g.run("login Steve", "give Steve companioncodex:companion_codex", "place Steve 2 64 2",
                    "give Steve companion Ash owner=Steve", "sneakuse Steve 2 64 2");
            assertTrue(out.contains("Steve [chat] §aCompanion added to your codex."), out);
            ServerPlayer steve = g.launcher.player("Steve");
            assertTrue(steve.m_150109_().m_8020_(0).m_41619_());

            // equip moves Bo from slot 0 into the head slot; sneak-use then stores the worn
            // companion, and the inv output shows the head slot empty.
            out = g.run("give Steve companion Bo owner=Steve", "equip Steve 0", "sneakuse Steve 2 64 2", "inv Steve");
            assertTrue(out.contains("Steve [chat] §aCompanion stored from your head slot into the codex."), out);
            assertTrue(out.contains("head: empty"), out);

            // Cy sits in inventory slot 0, which is menu slot 27 (the hotbar's first).
            out = g.run("give Steve companion Cy", "use Steve 2 64 2", "shift 27", "screen");
            assertTrue(steve.m_150109_().m_8020_(0).m_41619_());
            assertTrue(out.contains("Ash") && out.contains("Bo") && out.contains("Cy"), out);
            // Three stored companions, one from each deposit route.
            assertEquals(3, storage(g, "Steve").size());
        }
    }

    /** Job 5's refusals: another player's companion (held or worn), one already stored, the cap, and a non-companion. */
    @Test
    void depositRefusals() throws Exception {
        try (Game g = new Game()) {
            // Every refusal kind prints this same text, so each case below also checks that the
            // item stayed where it was.
            String refused = "Steve [chat] §cCouldn't add that companion (codex full, retired, or not yours).";
            g.run("login Steve", "login Alex", "give Steve companioncodex:companion_codex", "place Steve 2 64 2",
                    "give Steve companion Ash owner=Steve", "sneakuse Steve 2 64 2");
            ServerPlayer steve = g.launcher.player("Steve");
            PlayerCompanionStorage storage = storage(g, "Steve");

            // Max belongs to Alex and is held in slot 0; after the refusal the stack in slot 0
            // still reads Max.
            String out = g.run("give Steve companion Max owner=Alex", "sneakuse Steve 2 64 2");
            assertTrue(out.contains(refused), out);
            assertEquals("Max", steve.m_150109_().m_8020_(0).m_41786_().getString());

            // Puts the stored Ash stack from snapshot into slot 1, so the next deposit tries a
            // companion the codex already holds.
            steve.m_150109_().setItem(1, storage.snapshot().get(0));
            out = g.run("select Steve 1", "sneakuse Steve 2 64 2");
            assertTrue(out.contains(refused), out);
            assertFalse(steve.m_150109_().m_8020_(1).m_41619_());

            // Alex's Zed is worn while the empty slot 3 is selected, so the deposit goes to the
            // head slot and is refused, leaving Zed worn.
            out = g.run("give Steve companion Zed owner=Alex", "equip Steve 2", "select Steve 3", "sneakuse Steve 2 64 2", "inv Steve");
            assertTrue(out.contains(refused) && out.contains("head: 1 x Zed"), out);

            // A snack in hand is left alone; in the open menu neither the snack nor Alex's companion moves.
            g.run("give Steve the_vault:companion_heal", "select Steve 2", "sneakuse Steve 2 64 2");
            // Menu slots 27, 28 and 29 are inventory slots 0, 1 and 2, which hold Max, the stored
            // Ash stack and the snack.
            out = g.run("use Steve 2 64 2", "shift 27", "shift 28", "shift 29", "close");
            for (int slot = 0; slot < 3; slot++) assertFalse(steve.m_150109_().m_8020_(slot).m_41619_(), out);

            // The inner try makes sure the cap edit is undone before the outer Game closes, even
            // if the assert fails.
            try {
                // A cap of 1 with Ash already stored leaves room for no further companion.
                writeConfig("\"max_companions_per_player\": 1");
                // The console runs the reload, so no operator player is needed; Bo goes into the
                // empty slot 3, which is then selected.
                out = g.run("cmd console cc reload", "give Steve companion Bo owner=Steve", "select Steve 3",
                        "sneakuse Steve 2 64 2");
                assertTrue(out.contains(refused), out);
            } finally {
                restoreDefaultConfig();
            }
            // After all the refusals, only Ash is stored.
            assertEquals(1, storage.size());
        }
    }

    /** Job 6: right-click withdraws to the inventory, or to the ground when it is full; refused in a vault-bound party. */
    @Test
    void withdrawFromTheScreen() {
        try (Game g = new Game()) {
            // The set-up deposits Ash and Bo, opens the screen and clicks until the first row's
            // companion is in the party that starting a vault then makes active.
            g.run("login Steve", "give Steve companioncodex:companion_codex", "place Steve 2 64 2",
                    "give Steve companion Ash owner=Steve", "sneakuse Steve 2 64 2",
                    "give Steve companion Bo owner=Steve", "sneakuse Steve 2 64 2",
                    "use Steve 2 64 2", "click 450 48", "equip Steve 0", "click " + ROW1, "click 390 205");
            // The trailing 1 makes the click a right-click, the withdraw gesture; Ash is in the
            // vault-bound party, so it is refused and both companions stay stored.
            String out = g.run("vault start Steve", "click " + ROW1 + " 1");
            assertTrue(out.contains("Steve [chat] §cThat companion is currently in your active vault party."), out);
            assertEquals(2, storage(g, "Steve").size());

            // After leaving the vault the same right-click succeeds, and Ash lands in slot 0.
            out = g.run("vault leave Steve", "click " + ROW1 + " 1", "inv Steve");
            assertTrue(out.contains("slot 0: 1 x Ash"), out);
            // After the shards are given, Bo has no room in the inventory, so the withdraw drops
            // him on the ground.
            out = g.run("give Steve the_vault:temporal_shard 2240", "click " + ROW1 + " 1", "inv Steve", "screen");
            assertTrue(out.contains("on the ground: 1 x Bo") && !out.contains("text (188,77)"), out);
            // Both companions are withdrawn, so the storage is empty.
            assertEquals(0, storage(g, "Steve").size());
        }
    }
}
