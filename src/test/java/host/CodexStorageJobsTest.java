/*
 * Checks that each player's codex storage is written to the world save and read back. The named
 * worlds persist between two Game instances on the same folder. Each test first deletes its world
 * folder and plays one session; then it either opens the same world again or edits the saved .dat
 * files before players log in. Files are read directly with NbtIo, and savedNames polls because
 * the write happens off the test thread.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.data.SavedParty;
import iskallia.vault.item.CompanionItem;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** Job 21: each player's codex storage in the world save. */
class CodexStorageJobsTest {

    /**
     * Builds the offline-mode player UUID from "OfflinePlayer:" plus the name, so a test can name
     * a player's file before that player logs in.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Path file(Game g, String name) {
        // One .dat file per player UUID under data/companion_codex, inside the server's world
        // folder.
        return g.launcher.server().m_129843_(LevelResource.f_78182_).resolve("data/companion_codex/" + id(name) + ".dat");
    }

    /** The stored companions' names, as the saved file lists them (waits up to 5 s for the background write). */
    private static String savedNames(Path file, String expected) throws Exception {
        // Starts empty, so if the file never appears, the method returns "" once all tries are
        // used.
        String names = "";
        // Up to 100 tries 50 ms apart, about 5 s, stopping early as soon as the names match.
        for (int i = 0; i < 100 && !names.equals(expected); i++) {
            if (Files.exists(file)) {
                StringBuilder sb = new StringBuilder();
                var list = NbtIo.m_128937_(file.toFile()).m_128437_("Companions", 10);
                // Reads each companion's PetName from its nested "tag" compound and joins them
                // with commas: Ash and then Bo gives "Ash,Bo".
                for (int j = 0; j < list.size(); j++) sb.append(j > 0 ? "," : "").append(list.m_128728_(j).m_128469_("tag").m_128461_("PetName"));
                names = sb.toString();
            }
            // Sleeps only on a mismatch, so a match returns without waiting.
            if (!names.equals(expected)) Thread.sleep(50);
        }
        return names;
    }

    private static void clean(String world) throws Exception {
        Path dir = Path.of("saves", world);
        if (!Files.exists(dir)) return;
        try (var files = Files.walk(dir)) {
            // Reverse order lists children before their directory, so each directory is already
            // empty when its turn comes to be deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /** Written after each change, flushed at logout and stop, and the same data back at login after a restart. */
    @Test
    void storageSurvivesARestart() throws Exception {
        String world = "codex-storage";
        clean(world);
        BlockPos codex = new BlockPos(2, 64, 2);
        UUID ash;
        // First session: two deposits, a crafted codex, a party and a saved party, a logout, then
        // a login with a third deposit before the Game closes.
        try (Game g = new Game(world)) {
            g.run("login Steve", "give Steve companioncodex:companion_codex", "place Steve 2 64 2",
                    "give Steve companion Ash owner=Steve", "sneakuse Steve 2 64 2");
            // The file holds Ash soon after the first deposit, before any logout has happened.
            assertEquals("Ash", savedNames(file(g, "Steve"), "Ash"));
            // The craft sets the storage's crafted-codex flag; opening the codex and clicking puts
            // Ash into the party read below.
            String out = g.run("give Steve companion Bo owner=Steve", "sneakuse Steve 2 64 2",
                    "give Steve minecraft:book", "give Steve minecraft:gold_ingot", "craft Steve companioncodex:companion_codex",
                    "use Steve 2 64 2", "click 200 85", "click 390 205", "close");
            assertTrue(out.contains("crafted 1 x Companion Codex"), out);
            PlayerCompanionStorage storage = CompanionStorageRegistry.getOrLoad(g.launcher.player("Steve"));
            ash = storage.getParty().orElseThrow().members().get(0);
            // The saved party exists only in memory until the logout flushes it.
            storage.saveParty(g.launcher.server().m_129783_(), new SavedParty("p1", "Boss run", List.of(ash), ash, null));
            g.run("logout Steve");
            // Logout drops the in-memory storage, so peek finds none, and the file already lists
            // the one saved party.
            assertNull(CompanionStorageRegistry.peek(id("Steve")));
            assertEquals(1, NbtIo.m_128937_(file(g, "Steve").toFile()).m_128437_("SavedParties", 10).size());
            // The crafted codex is still in slot 0 after the relog.
            g.run("login Steve", "give Steve companion Cy owner=Steve", "select Steve 1", "sneakuse Steve 2 64 2");
        }
        // A second Game on the same world folder acts as the restart.
        try (Game g = new Game(world)) {
            g.run("login Steve");
            // The storage is loaded by the login itself, so peek finds it without a getOrLoad
            // call.
            assertNotNull(CompanionStorageRegistry.peek(id("Steve")));
            ServerPlayer steve = g.launcher.player("Steve");
            PlayerCompanionStorage storage = CompanionStorageRegistry.getOrLoad(steve);
            // The stored order survives the restart and matches the deposit order.
            assertEquals(List.of("Ash", "Bo", "Cy"), storage.snapshot().stream()
                    .map(s -> s.m_41783_().m_128461_("PetName")).toList());
            assertEquals(List.of(ash), storage.getParty().orElseThrow().members());
            assertEquals("Boss run", storage.savedParties().get(0).name());
            // The crafted flag and the last codex position and dimension come back from the file
            // as well.
            assertTrue(storage.hasCraftedCodex());
            assertEquals(codex, storage.getLastCodexPos());
            assertEquals(new ResourceLocation("minecraft", "overworld"), storage.getLastCodexDim());
        }
    }

    /** A file whose Owner is another player is refused, and a corrupt file starts empty and is then rewritten. */
    @Test
    void foreignOrCorruptFilesStartEmpty() throws Exception {
        String world = "codex-storage-bad";
        clean(world);
        try (Game g = new Game(world)) {
            g.run("login Steve", "give Steve companioncodex:companion_codex", "place Steve 2 64 2",
                    "give Steve companion Ash owner=Steve", "sneakuse Steve 2 64 2", "logout Steve");
            // Alex's file is a byte copy of Steve's, so its Owner names Steve while the file is
            // loaded for Alex.
            Files.copy(file(g, "Steve"), file(g, "Alex"));
            // Bob's file is plain text, not NBT.
            Files.writeString(file(g, "Bob"), "not an nbt file");
            // Confirms that the copy really lists Ash, so Alex's empty storage below comes from
            // the owner check and not from a missing file.
            assertEquals("Ash", savedNames(file(g, "Alex"), "Ash"));

            g.run("login Alex", "login Bob", "login Steve");
            // Alex and Bob both start empty, while Steve keeps his one companion.
            assertEquals(0, CompanionStorageRegistry.getOrLoad(g.launcher.player("Alex")).size());
            assertEquals(0, CompanionStorageRegistry.getOrLoad(g.launcher.player("Bob")).size());
            assertEquals(1, CompanionStorageRegistry.getOrLoad(g.launcher.player("Steve")).size());

            // Bob's deposit leads to a fresh file written over the corrupt one.
            String out = g.run("give Bob companion Rex owner=Bob", "sneakuse Bob 2 64 2");
            assertTrue(out.contains("Bob [chat] §aCompanion added to your codex."), out);
            assertEquals("Rex", savedNames(file(g, "Bob"), "Rex"));
            CompoundTag bob = NbtIo.m_128937_(file(g, "Bob").toFile());
            // Both the file's Owner tag and the stored companion's owner are Bob.
            assertEquals(id("Bob"), bob.m_128342_("Owner"));
            assertEquals(id("Bob"), CompanionItem.getOwner(
                    net.minecraft.world.item.ItemStack.m_41712_(bob.m_128437_("Companions", 10).m_128728_(0))));
        }
    }
}
