/*
 * Drives a game through text commands to check the companion party's vault jobs. Joining binds the
 * party and adds relic modifiers, leaving rests and disbands it, completion shares XP, death costs
 * hearts, and loot comes from the party. Each test opens its own Game and reads results back
 * through the companion storage, the vault's modifier list, world entities and the client cache.
 * Two helpers build a party, one through the codex screen and one through the storage API; both
 * first register modifier names and end with the crest equipped. After each test the config file
 * is deleted and reloaded so the next test starts from defaults.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.item.CompanionCrestItem;
import iskallia.vault.core.vault.Vault;
import iskallia.vault.entity.entity.PetEntity;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.world.data.ServerVaults;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 13-17: joining, leaving, completing and dying in a vault, and relic loot. */
class VaultJobsTest {

    /**
     * Relative to the working directory; config writes here and the cleanup after each test
     * deletes it.
     */
    static final Path CONFIG = Path.of("config", "companioncodex", "codex.json");
    static final String[] MODIFIERS = {"modifier the_vault:tribute Tribute", "modifier the_vault:fast Fast",
            "modifier the_vault:companion_challenge Challenge", "modifier the_vault:curse Curse"};

    /** Rex and Bo deposited with sneak-use, assembled and the crest got on the codex screen, crest worn. */
    static void screenParty(Game g, String p, String rex, String bo) {
        // Each entry pairs a modifier id with the display name that appears in the "vault
        // modifier:" output lines, as the join test checks.
        g.run(MODIFIERS);
        // The order matters: each companion's hotbar slot is selected before its sneak-use at the
        // placed codex, and the final equip takes slot 0.
        g.run("login " + p + " op", "give " + p + " companioncodex:companion_codex", "place " + p + " 0 64 2",
                "give " + p + " companion Rex owner=" + p + " " + rex, "give " + p + " companion Bo owner=" + p + " " + bo,
                "select " + p + " 0", "sneakuse " + p + " 0 64 2", "select " + p + " 1", "sneakuse " + p + " 0 64 2",
                "use " + p + " 0 64 2", "click 200 85", "click 200 118", "click 397 205", "click 450 48", "close",
                "equip " + p + " 0");
    }

    /** For the rules: companions ("Name key=value ...") put in storage and made the party by the storage API, crest worn. */
    static void apiParty(Game g, String p, String... companions) {
        g.run(MODIFIERS);
        g.run("login " + p + " op");
        ServerPlayer player = g.launcher.player(p);
        ServerLevel overworld = g.launcher.server().m_129783_();
        List<UUID> ids = new ArrayList<>();
        // Each companion is given into slot 0 and read from there, so the slot is emptied at the
        // end of the loop for the next give.
        for (String c : companions) {
            g.run("give " + p + " companion " + c + " owner=" + p);
            ItemStack stack = player.m_150109_().m_8020_(0);
            assertTrue(storage(g, p).addCompanion(overworld, stack));
            ids.add(CompanionItem.getCompanionUUID(stack));
            player.m_150109_().setItem(0, ItemStack.f_41583_);
        }
        // The party follows the order of the companions passed in; the loot fallback test relies
        // on that order for its first alive member.
        assertTrue(storage(g, p).setParty(overworld, ids));
        player.m_150109_().setItem(0, CompanionCrestItem.createFor(player));
        g.run("equip " + p + " 0");
    }

    static PlayerCompanionStorage storage(Game g, String p) {
        return CompanionStorageRegistry.getActive(g.launcher.player(p));
    }

    static ItemStack member(Game g, String p, String name) {
        // Matches by pet name and takes the first match; a missing name throws, which fails the
        // test.
        return storage(g, p).snapshot().stream().filter(s -> CompanionItem.getPetName(s).equals(name)).findFirst().orElseThrow();
    }

    static int hearts(Game g, String p, String name) {
        return CompanionItem.getCompanionHearts(member(g, p, name));
    }

    static int xp(Game g, String p, String name) {
        return CompanionItem.getCompanionXP(member(g, p, name));
    }

    /** Asserts the seconds of rest the member has left, give or take a few for a slow machine. */
    static void rest(Game g, String p, String name, long seconds) {
        // cooldownExpiry is an epoch time in milliseconds, so left is the milliseconds of rest
        // remaining, checked within 5000 ms.
        long left = member(g, p, name).m_41783_().m_128454_("cooldownExpiry") - System.currentTimeMillis();
        assertEquals(seconds * 1000.0, left, 5000.0, name);
    }

    static UUID bound(Game g, String p) {
        // Null both when there is no party and when the party is not bound to a vault.
        return storage(g, p).getParty().flatMap(party -> party.boundVaultId()).orElse(null);
    }

    static Vault vault(Game g, String p) {
        // Looks up the vault by the player's current level and throws if that level holds none, so
        // call it only while the player is inside.
        return ServerVaults.get(g.launcher.player(p).f_19853_).orElseThrow();
    }

    static int count(Game g, String p, String id) {
        return vault(g, p).get(Vault.MODIFIERS).count(new ResourceLocation(id));
    }

    static long pets(Level level) {
        // Counts only PetEntity instances, so other entities in the level don't affect the result.
        return level.getEntities().stream().filter(e -> e instanceof PetEntity).count();
    }

    /** The operator edits codex.json and runs /cc reload. */
    static void config(Game g, String codexBlock) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // The given block becomes the whole companion_codex object, so every setting a test needs
        // must be passed in each call.
        Files.writeString(CONFIG, "{\"companion_codex\": {" + codexBlock + "}}");
        assertTrue(g.run("cmd console cc reload").contains("config reloaded"));
    }

    /** Restores the default config, file and live values, for the tests that follow. */
    @AfterEach
    void defaults() throws Exception {
        Files.deleteIfExists(CONFIG);
        try (Game g = new Game()) {
            // A fresh Game is opened because the test's own Game is already closed by this point;
            // reloading after the delete puts the live values back to defaults.
            g.run("cmd console cc reload");
        }
    }

    // ---- one test per job, as a player plays it ----

    @Test
    void joiningBindsThePartyAndAddsItsRelics() {
        try (Game g = new Game()) {
            screenParty(g, "Steve", "relic=0:3:the_vault:tribute ancient=5:the_vault:fast",
                    "relic=0:3:the_vault:tribute,the_vault:companion_challenge");
            String out = g.run("vault start Steve");
            // The party's bound vault id must equal the id of the vault just started.
            assertEquals(vault(g, "Steve").get(Vault.ID), bound(g, "Steve"), out);
            // A count above one is shown as "2x", a single modifier without a count, in the order
            // of the counts asserted below.
            assertTrue(out.contains("vault modifier: 2x Tribute\nvault modifier: Fast\nvault modifier: 3x Challenge\nvault modifier: Curse\n"), out);
            assertEquals(2, count(g, "Steve", "the_vault:tribute"));
            assertEquals(1, count(g, "Steve", "the_vault:fast"));
            // One from Bo's relic, two for the one extra member.
            assertEquals(3, count(g, "Steve", "the_vault:companion_challenge"));
            // Default curse_mode shared_modifiers: Tribute is held by two companions.
            assertEquals(1, count(g, "Steve", "the_vault:curse"));
        }
    }

    @Test
    void leavingRestsThePartyAndDisbandsIt() {
        try (Game g = new Game()) {
            screenParty(g, "Alex", "", "");
            // The pets follow into the vault at the party pets' next heartbeat.
            g.run("vault start Alex", "tick 101");
            Level vaultLevel = g.launcher.player("Alex").f_19853_;
            // Counted in the vault level captured here, so the check after leaving looks at the
            // same level.
            assertEquals(2, pets(vaultLevel));
            assertEquals(2, CodexClientCache.partyMembers.size());
            String out = g.run("vault leave Alex");
            assertTrue(out.contains("left the vault"), out);
            // Level 1, base 10 minutes: Vault Hunters' cooldown beats 2 x 0 s of sleep time.
            for (String name : List.of("Rex", "Bo")) {
                // Each member also has one vault run counted.
                rest(g, "Alex", name, 600);
                assertEquals(1, CompanionItem.getVaultRuns(member(g, "Alex", name)));
            }
            assertTrue(storage(g, "Alex").getParty().isEmpty());
            assertEquals(0, pets(vaultLevel));
            assertTrue(CodexClientCache.partyMembers.isEmpty());
        }
    }

    @Test
    void completingAVaultSharesXpWithTheParty() {
        try (Game g = new Game()) {
            screenParty(g, "Kai", "xp=5", "");
            // Completion comes after leaving, so the XP goes through the snapshot taken at the
            // exit: 150 XP at 10% is 15, so Rex goes from 5 to 20 and Bo from 0 to 15.
            g.run("vault start Kai", "vault leave Kai", "vault complete Kai 150");
            assertEquals(20, xp(g, "Kai", "Rex"));
            assertEquals(15, xp(g, "Kai", "Bo"));
            // The restart and new login check that the XP was saved, not just held in memory.
            g.run("stop", "start", "login Kai");
            assertEquals(20, xp(g, "Kai", "Rex"));
            assertEquals(15, xp(g, "Kai", "Bo"));
        }
    }

    @Test
    void dyingInTheVaultCostsEachMemberAHeart() {
        try (Game g = new Game()) {
            screenParty(g, "Dee", "hearts=4", "");
            g.run("vault start Dee", "die Dee");
            // Rex starts at 4 hearts and drops to 3; Bo, given no hearts value, drops from 10 to
            // 9.
            assertEquals(3, hearts(g, "Dee", "Rex"));
            assertEquals(9, hearts(g, "Dee", "Bo"));
            g.run("stop", "start", "login Dee");
            assertEquals(3, hearts(g, "Dee", "Rex"));
            assertEquals(9, hearts(g, "Dee", "Bo"));
        }
    }

    @Test
    void relicLootComesFromThePartyWhenTheCrestIsWorn() {
        try (Game g = new Game()) {
            screenParty(g, "Lu", "relic=0:3:the_vault:haste", "relic=0:3:the_vault:tribute ancient=5:the_vault:fast");
            String out = g.run("vault start Lu", "vault loot Lu");
            // No leader chosen: the first member, Bo, leads.
            assertTrue(out.contains("loot: [1 x item.the_vault.relic_fragment {Modifier:\"the_vault:tribute\"}, "
                    + "1 x item.the_vault.ancient_relic_fragment {Modifier:\"the_vault:fast\"}]"), out);
        }
    }

    // ---- the rules the jobs rest on ----

    @Test
    void joinCountsAliveRestedMembersAndCursesByEachMode() throws Exception {
        try (Game g = new Game()) {
            apiParty(g, "Ana",
                    "A relic=0:1:the_vault:tribute temporal=the_vault:slow extra=the_vault:haste",
                    "B relic=0:1:the_vault:tribute,the_vault:companion_challenge temporal=the_vault:slow extra=the_vault:haste",
                    "C relic=0:1:the_vault:fast;1:1:the_vault:fast temporal=the_vault:gloom extra=the_vault:gloom",
                    "D hearts=0 relic=0:1:the_vault:fast temporal=the_vault:gloom",
                    "E cooldown=600 relic=0:1:the_vault:fast temporal=the_vault:gloom");
            // Shared relic types: Tribute (C's two Fast relics are one companion's). Shared temporal types:
            // Slow and Haste (C's Gloom twice is one companion's). Challenge: 1 + 2 extra members x 20 = 41.
            String[][] modes = {{"none", "0"}, {"shared_modifiers", "1"}, {"shared_temporals", "2"},
                    {"shared_modifiers_and_temporals", "3"}, {"challenge_stacks", "4"}};
            // Each mode rewrites the config and starts a new vault, and count reads the vault the
            // player is in now, so each round is checked on its own.
            for (String[] mode : modes) {
                config(g, "\"curse_mode\": \"" + mode[0] + "\", \"challenge_stacks_per_extra_companion\": 20");
                g.run("vault start Ana");
                // D (no hearts) and E (resting) are left out, so Tribute comes from A and B, and
                // Fast only from C's two relics.
                assertEquals(2, count(g, "Ana", "the_vault:tribute"));
                assertEquals(2, count(g, "Ana", "the_vault:fast"));
                assertEquals(41, count(g, "Ana", "the_vault:companion_challenge"));
                assertEquals(Integer.parseInt(mode[1]), count(g, "Ana", "the_vault:curse"), mode[0]);
            }
        }
    }

    @Test
    void joinBindsNothingInSpecialOrCompanionlessVaultsOrWithoutCrestOrParty() {
        try (Game g = new Game()) {
            apiParty(g, "Sam", "A relic=0:1:the_vault:tribute");
            // Without the crest worn, the vault starts unbound and gets no modifiers.
            g.run("unequip Sam", "vault start Sam");
            assertEquals(null, bound(g, "Sam"));
            assertTrue(vault(g, "Sam").get(Vault.MODIFIERS).getEntries().isEmpty());
            g.run("vault leave Sam", "equip Sam 0");
            for (String kind : List.of("special", "companionless")) {
                g.run("vault start Sam " + kind);
                assertEquals(null, bound(g, "Sam"), kind);
                assertTrue(vault(g, "Sam").get(Vault.MODIFIERS).getEntries().isEmpty(), kind);
                // Leaving a vault the party isn't bound to leaves the party alone.
                g.run("vault leave Sam");
                assertTrue(storage(g, "Sam").getParty().isPresent(), kind);
                assertEquals(0, CompanionItem.getVaultRuns(member(g, "Sam", "A")), kind);
            }
            // A norelics vault still binds the party but adds nothing and tells the player so in
            // chat.
            String out = g.run("vault start Sam norelics");
            assertEquals(vault(g, "Sam").get(Vault.ID), bound(g, "Sam"));
            assertTrue(out.contains("Sam [chat] §7Your companions can't modify this vault."), out);
            assertTrue(vault(g, "Sam").get(Vault.MODIFIERS).getEntries().isEmpty());
            // The leave disbands the party, so the next ordinary vault finds no party and gets no
            // modifiers.
            g.run("vault leave Sam", "vault start Sam");
            assertTrue(storage(g, "Sam").getParty().isEmpty());
            assertTrue(vault(g, "Sam").get(Vault.MODIFIERS).getEntries().isEmpty());
        }
    }

    @Test
    void leaveRestsByTheLongerCooldownLessLoyalty() throws Exception {
        try (Game g = new Game()) {
            apiParty(g, "Lee", "A", "B level=7", "C hearts=0");
            // 3 members x 600 s is 1800 s, beating the 10-minute base; 20% off gives A 1440 s. B's
            // 40 minutes is 2400 s, and 20% off gives 1920 s.
            config(g, "\"sleep_time_per_companion_seconds\": 600");
            g.run("expertise Lee companion_loyalty 2", "vault start Lee", "vault leave Lee");
            // A: 3 members x 600 s beat Vault Hunters' 10 min; B, level 7: 10 + 10 x 0.5 x 6 = 40 min. Less 2 x 10%.
            rest(g, "Lee", "A", 1440);
            rest(g, "Lee", "B", 1920);
            // C has no hearts, so it gets neither a cooldown tag nor a vault run.
            assertFalse(member(g, "Lee", "C").m_41783_().m_128441_("cooldownExpiry"));
            assertEquals(0, CompanionItem.getVaultRuns(member(g, "Lee", "C")));

            // The config is replaced whole, so sleep time is repeated; with loyalty off, A gets 2
            // x 600 = 1200 s and B keeps the full 2400 s.
            config(g, "\"sleep_time_per_companion_seconds\": 600, \"use_companion_loyalty_expertise\": false");
            storage(g, "Lee").setParty(g.launcher.server().m_129783_(),
                    List.of(CompanionItem.getCompanionUUID(member(g, "Lee", "A")), CompanionItem.getCompanionUUID(member(g, "Lee", "B"))));
            g.run("vault start Lee", "vault leave Lee");
            rest(g, "Lee", "A", 1200);
            rest(g, "Lee", "B", 2400);
            assertEquals(2, CompanionItem.getVaultRuns(member(g, "Lee", "B")));
        }
    }

    @Test
    void completionXpGoesToTheLivePartyOrTheSnapshotOnce() {
        try (Game g = new Game()) {
            apiParty(g, "Mo", "A", "B hearts=0");
            // Inside the vault with the crest worn: the live party. 4 XP x 0.10 rounds to nothing.
            g.run("vault start Mo", "vault complete Mo 150", "vault complete Mo 4");
            // 150 XP at 10% gives A 15; B, with no hearts, gets nothing.
            assertEquals(15, xp(g, "Mo", "A"));
            assertEquals(0, xp(g, "Mo", "B"));
            // After leaving: the snapshot taken at the exit, used once.
            g.run("vault leave Mo", "vault complete Mo 150", "vault complete Mo 150");
            // The first completion after leaving adds 15 to reach 30; the second finds the
            // snapshot used up and adds nothing.
            assertEquals(30, xp(g, "Mo", "A"));
            // A companion worn instead of the crest gets Vault Hunters' own grant; the party gets nothing.
            g.run("unequip Mo", "give Mo companion Pet owner=Mo", "equip Mo 1");
            g.run("vault start Mo", "vault complete Mo 150");
            assertEquals(30, xp(g, "Mo", "A"));
            // The worn pet gets 50 from Vault Hunters, and A stays at 30.
            assertEquals(50, CompanionItem.getCompanionXP(CompanionItem.getCompanion(g.launcher.player("Mo")).orElseThrow()));
        }
    }

    @Test
    void deathCostsHeartsOnlyInTheBoundVaultOutsideCasual() {
        try (Game g = new Game()) {
            apiParty(g, "Val", "A hearts=1", "B cooldown=600", "C hearts=0");
            // Deaths outside a vault, in a special vault and in a casual vault cost no hearts.
            g.run("die Val", "vault start Val special", "die Val", "vault leave Val", "vault start Val casual", "die Val");
            // The casual vault is still bound, so only the casual rule spares the hearts.
            assertEquals(vault(g, "Val").get(Vault.ID), bound(g, "Val"));
            // A keeps its 1 heart, resting B its 10, and dead C its 0.
            assertEquals(List.of(1, 10, 0), List.of(hearts(g, "Val", "A"), hearts(g, "Val", "B"), hearts(g, "Val", "C")));
            g.run("vault leave Val");
            // The party is rebuilt from every stored companion, the resting B included.
            storage(g, "Val").setParty(g.launcher.server().m_129783_(), storage(g, "Val").storedUUIDs());
            g.run("vault start Val", "die Val", "die Val");
            // The resting member loses hearts too; the dead stay at none.
            assertEquals(List.of(0, 8, 0), List.of(hearts(g, "Val", "A"), hearts(g, "Val", "B"), hearts(g, "Val", "C")));
        }
    }

    @Test
    void lootFallsBackToTheAliveLeaderElseTheFirstAliveMember() {
        try (Game g = new Game()) {
            apiParty(g, "Ivy", "A hearts=1 relic=0:1:the_vault:tribute", "B relic=0:1:the_vault:fast",
                    "C hearts=1 relic=0:1:the_vault:haste");
            UUID c = CompanionItem.getCompanionUUID(member(g, "Ivy", "C"));
            storage(g, "Ivy").mutateParty(g.launcher.server().m_129783_(), party -> party.setLeader(c));
            String out = g.run("vault start Ivy", "vault loot Ivy");
            // The chosen leader C, being alive, gives its haste relic.
            assertTrue(out.contains("loot: [1 x item.the_vault.relic_fragment {Modifier:\"the_vault:haste\"}]"), out);
            assertFalse(CompanionItem.isActive(member(g, "Ivy", "C")));
            // A and the leader C die: B, the first alive member, gives the loot.
            out = g.run("die Ivy", "vault loot Ivy");
            assertTrue(out.contains("loot: [1 x item.the_vault.relic_fragment {Modifier:\"the_vault:fast\"}]"), out);
            g.run("vault leave Ivy", "unequip Ivy");
            storage(g, "Ivy").setParty(g.launcher.server().m_129783_(), storage(g, "Ivy").storedUUIDs());
            out = g.run("vault start Ivy", "vault loot Ivy");
            // With the crest unequipped, the loot is empty even though the party has alive
            // members.
            assertTrue(out.contains("loot: []"), out);
        }
    }
}
