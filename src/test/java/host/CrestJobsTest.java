package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.network.CompanionAuthNetwork;
import hu.sellalix.companioncodex.util.CompanionGate;
import iskallia.vault.entity.entity.PetEntity;
import iskallia.vault.init.ModCapabilities;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionPetManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

/** Jobs 9 (the crest, its tooltip and the party pets) and 23 (the vaulthelper gate stays closed). */
class CrestJobsTest {

    /** The player deposits Rex and Bo at a codex, assembles them as the party and takes a crest from the screen. */
    private static void partyAndCrest(Game g, String p) {
        g.run("give " + p + " companioncodex:companion_codex", "place " + p + " 2 64 2",
                "give " + p + " companion Rex owner=" + p, "give " + p + " companion Bo owner=" + p,
                "select " + p + " 0", "sneakuse " + p + " 2 64 2", "select " + p + " 1", "sneakuse " + p + " 2 64 2",
                "select " + p + " 0", "use " + p + " 2 64 2");
        click(g, "Bo");
        click(g, "Rex");
        click(g, "Assemble");
        click(g, "Get Crest");
    }

    /** Clicks the text or widget the open screen shows with that label. */
    private static String click(Game g, String label) {
        Matcher m = Pattern.compile("(?m)^(?:text \\((\\d+),(\\d+)\\) " + Pattern.quote(label) + "$|button \\((\\d+),(\\d+) (\\d+)x(\\d+)\\) \""
                + Pattern.quote(label) + "\")").matcher(g.run("screen"));
        assertTrue(m.find(), "no " + label + " on the screen");
        int x = m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(3)) + Integer.parseInt(m.group(5)) / 2;
        int y = m.group(2) != null ? Integer.parseInt(m.group(2)) : Integer.parseInt(m.group(4)) + Integer.parseInt(m.group(6)) / 2;
        return g.run("click " + x + " " + y);
    }

    @Test
    void crestFromTheScreenLeadsThePartyPets() {
        try (Game g = new Game()) {
            g.run("login Steve op");
            partyAndCrest(g, "Steve");
            g.run("close");
            assertTrue(g.run("inv Steve").contains("slot 0: 1 x Companion Crest {Owner:"));
            String tooltip = g.run("tooltip Steve 0");
            assertTrue(tooltip.contains("Owner: Steve") && tooltip.contains("Party (2/2):")
                    && tooltip.contains("• Bo") && tooltip.contains("• Rex"), tooltip);

            assertTrue(g.run("equip Steve 0").startsWith("equipped 1 x Companion Crest"));
            String seen = g.run("tick 20", "entities Steve");
            assertTrue(seen.contains("entity: PetEntity Bo at ") && seen.contains("entity: PetEntity Rex at "), seen);
            Map<Integer, String> pets = Vh.pets(g);
            assertEquals(List.of("Bo@overworld", "Rex@overworld"), pets.values().stream().sorted().toList());
            g.run("tick 200");
            assertEquals(pets, Vh.pets(g), "the same pets are kept while the crest is worn");

            assertTrue(g.run("unequip Steve").startsWith("unequipped 1 x Companion Crest"));
            assertFalse(g.run("tick", "entities Steve").contains("PetEntity"));
        }
    }

    @Test
    void crestGrantRefusedWhileWornAndDroppedWhenTheInventoryIsFull() {
        try (Game g = new Game()) {
            g.run("login Steve op");
            partyAndCrest(g, "Steve");
            g.run("equip Steve 0");
            assertTrue(click(g, "Get Crest").contains("Steve [chat] §7You are already wearing a Companion Crest."));
            assertFalse(g.run("inv Steve").contains("slot 0"), "no second crest");

            g.run("close", "unequip Steve", "give Steve minecraft:book 2304", "use Steve 2 64 2");
            click(g, "Get Crest");
            String inv = g.run("inv Steve");
            assertTrue(inv.contains("on the ground: 1 x Companion Crest {Owner:"), inv);
        }
    }

    @Test
    void onlyTheOwnerWearsItAndOthersSeeThePartyThroughTheSnapshot() {
        try (Game g = new Game()) {
            // Alex, playing on this client first, assembles a party and takes a crest.
            g.run("login Alex");
            partyAndCrest(g, "Alex");
            // He drops it and leaves; now Steve plays on this client, Alex comes back (his codex is loaded from the
            // save) and Steve picks the crest up.
            g.run("drop Alex 0", "logout Alex", "login Steve", "login Alex", "pickup Steve");

            String first = g.run("tooltip Steve 0");
            assertTrue(first.contains("Owner: Alex") && first.contains("Loading party…") && !first.contains("Party ("), first);
            String second = g.run("tick", "tooltip Steve 0");
            assertTrue(second.contains("Party (2/2):") && second.contains("• Bo") && second.contains("• Rex")
                    && !second.contains("Loading"), second);
            assertTrue(g.run("equip Steve 0").startsWith("cannot equip"));

            // His own crest is not put on inside a vault, nor taken off there.
            g.launcher.player("Steve").m_150109_().setItem(0, ItemStack.f_41583_);
            g.run("give Steve companioncodex:companion_codex", "place Steve 5 64 5", "use Steve 5 64 5");
            click(g, "Get Crest");
            g.run("close");
            String empty = g.run("tooltip Steve 0");
            assertTrue(empty.contains("Owner: Steve") && empty.contains("No party assembled."), empty);
            g.run("vault start Steve");
            assertTrue(g.run("equip Steve 0").startsWith("cannot equip"));
            g.run("vault leave Steve", "equip Steve 0", "vault start Steve");
            assertEquals("cannot unequip\n", g.run("unequip Steve"));
            g.run("vault leave Steve");
            assertTrue(g.run("unequip Steve").startsWith("unequipped"));

            // An unbound crest says so and how it is used.
            g.run("give Steve companioncodex:companion_crest");
            String unbound = g.run("tooltip Steve 1");
            assertTrue(unbound.contains("Unbound") && unbound.contains("Wear it in the head slot"), unbound);
        }
    }

    @Test
    void petsFollowThePartyAndGoWithTheSlotHiddenOrInACompanionlessVault() {
        try (Game g = new Game()) {
            g.run("login Steve op");
            partyAndCrest(g, "Steve");
            g.run("close", "equip Steve 0");
            assertEquals(2, Vh.pets(g).size());

            // Changing the party: Bo leaves, then the party is cleared.
            g.run("use Steve 2 64 2");
            click(g, "Bo");
            click(g, "Assemble");
            g.run("tick 10");
            assertEquals(List.of("Rex@overworld"), List.copyOf(Vh.pets(g).values()));
            click(g, "Clear");
            g.run("tick 10");
            assertEquals(Map.of(), Vh.pets(g));
            click(g, "Bo");
            click(g, "Rex");
            click(g, "Assemble");
            g.run("close", "tick 10");
            assertEquals(2, Vh.pets(g).size());

            // A companionless vault: none, for good; back outside they return.
            g.run("vault start Steve companionless", "tick 150");
            assertEquals(Map.of(), Vh.pets(g));
            g.run("vault leave Steve", "tick 10");
            assertEquals(2, Vh.pets(g).size());

            // A pet that is gone is brought back by the next check.
            Entity one = g.launcher.player("Steve").f_19853_.m_6815_(Vh.pets(g).keySet().iterator().next());
            one.m_142687_(Entity.RemovalReason.DISCARDED);
            g.run("tick 120");
            assertEquals(2, Vh.pets(g).size());

            g.run("hidehead Steve", "tick 10");
            assertEquals(Map.of(), Vh.pets(g));
        }
    }

    @Test
    void petGuardsKeepTheVaultHuntersPetOnlyWhileTheCrestIsWorn() {
        try (Game g = new Game()) {
            g.run("login Steve op");
            partyAndCrest(g, "Steve");
            g.run("close", "equip Steve 0", "give Steve companion Max owner=Steve");
            ServerPlayer steve = g.launcher.player("Steve");
            ItemStack max = steve.m_150109_().m_8020_(0);
            Integer recorded = Vh.recordedPet(steve);
            // Vault Hunters' own despawn of the worn companion's pet is skipped...
            Vh.despawnPet(steve);
            assertTrue(Vh.pets(g).containsKey(recorded));
            // ... and so is its respawn of a lost one.
            steve.f_19853_.m_6815_(recorded).m_142687_(Entity.RemovalReason.DISCARDED);
            Vh.ensurePetExists(steve, max);
            assertEquals(1, Vh.pets(g).size());

            g.run("unequip Steve");
            Vh.spawnPet(steve, max);
            assertEquals(1, Vh.pets(g).size());
            g.run("tick 1");
            assertEquals(Map.of(), Vh.pets(g), "without the crest a pet without its worn companion goes");
        }
    }

    @Test
    void theGateStaysClosed() throws Exception {
        try (Game g = new Game()) {
            g.run("login Steve op", "tick 5");
            assertFalse(ModList.get().isLoaded("vaulthelper"));
            assertFalse(CompanionAuthNetwork.isAuthorized(), "nothing answers the auth hello");
            assertFalse(CompanionGate.isAllowedHere());

            // The gated pet options, set in the file, are dropped from it and stay off.
            Path file = Path.of("config", "companioncodex", "codex.json");
            String saved = Files.readString(file);
            try {
                Files.writeString(file, "{\"companion_codex\":{\"only_leader_pet\":true,\"non_leader_pet_scale_in_vault\":0.5}}");
                g.run("cmd Steve cc reload");
                assertFalse(Files.readString(file).contains("leader_pet"));
                partyAndCrest(g, "Steve");
                g.run("close", "equip Steve 0", "vault start Steve", "tick 120");
                assertEquals(List.of(1.0F, 1.0F), Vh.scales(g.launcher.player("Steve")), "every member's pet, none shrunk");
            } finally {
                Files.writeString(file, saved);
                g.run("cmd Steve cc reload");
            }
        }
    }

    /**
     * What touches Vault Hunters' classes lives here: JUnit reflects the test class before the launcher has
     * applied the mixins, and a Vault Hunters class loaded then would stay unpatched.
     */
    static final class Vh {
        /** Every live pet in every level, by entity id, as "name@dimension". */
        static Map<Integer, String> pets(Game g) {
            Map<Integer, String> pets = new TreeMap<>();
            for (ServerLevel level : g.launcher.server().getAllLevels())
                for (Entity e : level.getEntities())
                    if (e instanceof PetEntity pet && pet.m_6084_())
                        pets.put(pet.m_142049_(), CompanionStorageRegistry.getActive((ServerPlayer) pet.getOwner())
                                .findByCompanionUUID(pet.getCompanionUUID()).map(CompanionItem::getPetName).orElse("?")
                                + "@" + level.m_46472_().m_135782_().m_135815_());
            return pets;
        }

        /** The target scales of the pets in the player's level. */
        static List<Float> scales(ServerPlayer player) {
            List<Float> scales = new ArrayList<>();
            for (Entity e : player.f_19853_.getEntities())
                if (e instanceof PetEntity pet) scales.add(pet.getCapability(ModCapabilities.ENTITY_SCALE).orElseThrow().getTargetScale());
            return scales;
        }

        static Integer recordedPet(ServerPlayer player) { return CompanionPetManager.getSpawnedPetId(player.m_142081_()); }

        static void despawnPet(ServerPlayer player) { CompanionPetManager.despawnPet(player); }

        static void ensurePetExists(ServerPlayer player, ItemStack stack) { CompanionPetManager.ensurePetExists(player, stack); }

        static void spawnPet(ServerPlayer player, ItemStack stack) { CompanionPetManager.spawnPet(player, stack); }
    }
}
