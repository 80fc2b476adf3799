/*
 * Exercises snack healing, the companion editor reached through a Companion Home or Terrarium next
 * to the codex, the key-opened floating codex, and the two add-on hooks: the storage resolver and
 * the access gate. Each test runs in a fresh world with a unique name and drives the client screen
 * through hover and click coordinates. Where a refusal has no button left to click, it sends
 * ServerboundCodexActionPacket directly. The resolver and the gate are static, so tests that set
 * them reset them to null in finally; later tests then get each player's own storage and an
 * ungated codex.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.companion.block.CompanionCodexBlock;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.network.codex.ServerboundCodexActionPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundCodexActionPacket.Action;
import iskallia.vault.container.CompanionHomeContainer;
import iskallia.vault.init.ModItems;
import iskallia.vault.item.CompanionItem;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** Jobs 10, 11, 12 and 25: snack healing, the companion editor, the floating codex and the add-on calls. */
class CompanionCareJobsTest {

    /** A hovered first roster row, and its one button (two buttons: the editor above, the snack below). */
    private static final String ROW = "screen 200 90", ONE_BUTTON = "click 352 90", EDIT_OF_TWO = "click 352 84";

    /**
     * A random world name keeps each test's saves apart with no cleanup step.
     */
    private static Game game() {
        return new Game("care-" + UUID.randomUUID());
    }

    /** Steve (logged in) places a codex at 2 64 2, deposits the companion given by the words and opens it. */
    private static String codexWith(Game g, String companion) {
        // Does not log in, so callers must log Steve in first; the given words follow "give Steve
        // companion" unchanged.
        return g.run("give Steve companioncodex:companion_codex", "place Steve 2 64 2",
                "give Steve companion " + companion, "sneakuse Steve 2 64 2", "use Steve 2 64 2");
    }

    /** "x y" of a text the screen output shows. */
    private static String at(String screen, String text) {
        // Finds an output line that is exactly "text (x,y) " plus the text; MULTILINE anchors the
        // match to each line, and Pattern.quote keeps punctuation in the text literal.
        Matcher m = Pattern.compile("^text \\((\\d+),(\\d+)\\) " + Pattern.quote(text) + "$", Pattern.MULTILINE).matcher(screen);
        assertTrue(m.find(), text + " not on screen:\n" + screen);
        // Adds 2 to each coordinate to click just inside the text rather than on its corner: "text
        // (100,40) Feed" gives "102 42".
        return (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2);
    }

    private static ItemStack stored(ServerPlayer player, String name) {
        // Reads from getActive, which in storageResolverIsTheCodexStorage returns the resolver's
        // storage; a missing name gives the empty stack, so callers can assert on it.
        return CompanionStorageRegistry.getActive(player).snapshot().stream()
                .filter(s -> CompanionItem.getPetName(s).equals(name)).findFirst().orElse(ItemStack.f_41583_);
    }

    private static int snacks(ServerPlayer player) {
        int n = 0;
        // Adds the counts of every stack matching COMPANION_HEAL in the main inventory, so two
        // stacks of one snack each count as 2.
        for (ItemStack s : player.m_150109_().items) if (s.m_150930_(ModItems.COMPANION_HEAL)) n += s.m_41613_();
        return n;
    }

    /** The action packet as the client's codex screen sends it, then a tick; returns what was shown. */
    private static String send(Game g, Action action, UUID companion) {
        // Only the action and the companion vary between calls; the server handles the packet
        // during the tick that follows.
        CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundCodexActionPacket(action, -1, companion, null));
        return g.run("tick");
    }

    @Test
    void snackHealsAStoredCompanionFromTheScreen() {
        try (Game g = game()) {
            g.run("login Steve");
            // With no Companion Home placed, the row's single button is the snack button.
            codexWith(g, "Rex hearts=3 max=5 owner=Steve");
            g.run("give Steve the_vault:companion_heal 2", "tick 2");
            String dialog = g.run(ROW, ONE_BUTTON, "screen");
            assertTrue(dialog.contains("“Rex” is at 3 / 5 hearts."), dialog);
            // Clicks the Feed text where at() finds it, not at a fixed point.
            assertTrue(g.run("click " + at(dialog, "Feed")).contains("Steve [actionbar] §aYour companion was healed!"));
            ServerPlayer steve = g.launcher.player("Steve");
            // One heart is restored and one of the two snacks is spent.
            assertEquals(4, CompanionItem.getCompanionHearts(stored(steve, "Rex")));
            assertEquals(1, snacks(steve));
            // After two ticks the hover text shows the new heart count.
            assertTrue(g.run("tick 2", ROW).contains("Hearts: 4 / 5"));
        }
    }

    @Test
    void snackHealingRefusals() {
        try (Game g = game()) {
            g.run("login Steve");
            codexWith(g, "Rex hearts=3 max=5 owner=Steve");
            g.run("give Steve companion Old hearts=0 max=5 owner=Steve", "sneakuse Steve 2 64 2",
                    "give Steve companion Fit hearts=5 max=5 owner=Steve", "sneakuse Steve 2 64 2", "use Steve 2 64 2");
            ServerPlayer steve = g.launcher.player("Steve");
            UUID rex = CompanionItem.getCompanionUUID(stored(steve, "Rex"));
            // Steve holds no snack yet, so this is the first refusal.
            assertTrue(send(g, Action.HEAL_COMPANION, rex).contains("[actionbar] §7You have no Companion Snack."));
            g.run("give Steve the_vault:companion_heal 1");
            // Old, at 0 hearts, is refused as retired, and Fit, at full hearts, is refused as
            // healthy.
            assertTrue(send(g, Action.HEAL_COMPANION, CompanionItem.getCompanionUUID(stored(steve, "Old")))
                    .contains("[actionbar] §cYour companion is retired.."));
            assertTrue(send(g, Action.HEAL_COMPANION, CompanionItem.getCompanionUUID(stored(steve, "Fit")))
                    .contains("[actionbar] §aThis companion is healthy!"));
            // None of the refusals changed Rex or used up the one snack.
            assertEquals(3, CompanionItem.getCompanionHearts(stored(steve, "Rex")));
            assertEquals(1, snacks(steve));

            steve.m_150110_().f_35937_ = true; // creative: heals without spending the snack
            assertTrue(send(g, Action.HEAL_COMPANION, rex).contains("§aYour companion was healed!"));
            assertEquals(4, CompanionItem.getCompanionHearts(stored(steve, "Rex")));
            assertEquals(1, snacks(steve));

            assertTrue(CodexClientCache.healAvailable);
            g.run("vault start Steve", "tick 100"); // the open screen polls; healing is no longer offered
            assertFalse(CodexClientCache.healAvailable);
            // Inside a vault the server gives no action-bar answer at all, and Rex stays at 4
            // hearts.
            assertFalse(send(g, Action.HEAL_COMPANION, rex).contains("[actionbar]"));
            assertEquals(4, CompanionItem.getCompanionHearts(stored(steve, "Rex")));
        }
    }

    @Test
    void editorOpensTheStoredCompanionAndWritesBack() {
        try (Game g = game()) {
            // A modifier named Speed is set up so that the overlay's icon tooltip has a name to
            // show; the home at 3 64 2 sits beside the codex.
            g.run("login Steve", "modifier the_vault:speed Speed", "give Steve the_vault:companion_home", "place Steve 3 64 2");
            codexWith(g, "Rex hearts=3 max=5 owner=Steve extra=the_vault:speed,the_vault:luck");
            // With a home beside the codex and no snack, the single button is the editor.
            String editor = g.run(ROW, ONE_BUTTON, "screen 385 120");
            assertTrue(editor.contains("screen: CompanionHomeScreen") && editor.contains("Rex"), editor);
            // The overlay's first extra temporal icon, hovered, names its modifier.
            assertTrue(editor.contains("tooltip (385,120)\n  Speed"), editor);

            ServerPlayer steve = g.launcher.player("Steve");
            CompanionHomeContainer home = assertInstanceOf(CompanionHomeContainer.class, steve.f_36096_);
            // The edit goes into a copy that is then set into slot 0 of the container's f_38839_;
            // the stored companion takes the new name and keeps its 3 hearts.
            ItemStack edited = home.getCompanionStack().m_41777_();
            edited.m_41784_().m_128359_("PetName", "Rexy");
            home.f_38839_.get(0).set(edited);
            assertEquals(3, CompanionItem.getCompanionHearts(stored(steve, "Rexy")));

            // Closing the editor first leaves no screen; after one tick the codex screen is back,
            // showing the new name.
            assertTrue(g.run("close", "screen").contains("screen: none"));
            String codex = g.run("tick", "screen");
            assertTrue(codex.contains("screen: CompanionCodexScreen") && codex.contains("Rexy"), codex);
        }
    }

    @Test
    void editorRulesAndRefusals() {
        try (Game g = game()) {
            // Without the range mixin's editor, a Companion Home's menu that is no longer valid closes, its screen too.
            g.run("login Steve", "give Steve the_vault:companion_home", "place Steve 3 64 2", "use Steve 3 64 2", "break Steve 3 64 2");
            assertTrue(g.run("tick", "screen").contains("screen: none"));
            g.run("give Steve the_vault:companion_home", "place Steve 3 64 2");
            codexWith(g, "Rex owner=Steve");
            ServerPlayer steve = g.launcher.player("Steve");
            // The station goes after the screen has offered the editor.
            assertTrue(g.run("break Steve 3 64 2", ROW, ONE_BUTTON).contains(
                    "[chat] §7Put a Companion Home or Companion Terrarium directly against the codex to edit companions."));
            // A terrarium placed on top of the codex at 2 65 2 also counts as touching it.
            g.run("give Steve the_vault:companion_terrarium", "place Steve 2 65 2", "tick", ROW, ONE_BUTTON);
            assertInstanceOf(CompanionHomeContainer.class, steve.f_36096_);

            // The range mixin keeps the editor's container valid far from the codex.
            steve.moveTo(steve.f_19853_, 500.5, 64, 500.5);
            g.run("tick 3");
            assertInstanceOf(CompanionHomeContainer.class, steve.f_36096_);

            // A second player at the same codex is refused while Steve edits.
            g.run("login Alex", "give Alex companion Ace owner=Alex", "sneakuse Alex 2 64 2", "use Alex 2 64 2");
            ServerPlayer alex = g.launcher.player("Alex");
            UUID ace = CompanionItem.getCompanionUUID(stored(alex, "Ace"));
            ServerboundCodexActionPacket.handle(new ServerboundCodexActionPacket(Action.OPEN_EDITOR, -1, ace, null),
                    () -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, alex));
            assertTrue(g.run("tick").contains("Alex [chat] §7Someone else is editing at this codex right now."));
            // Alex stays in the codex menu.
            assertInstanceOf(CompanionCodexMenu.class, alex.f_36096_);

            // Emptying the slot removes the companion from storage; closing brings the codex back.
            g.run("shift 0");
            assertTrue(stored(steve, "Rex").m_41619_());
            assertTrue(g.run("inv Steve").contains("x Rex"));
            // Closing the editor reopens the codex menu after a tick.
            g.run("close", "tick");
            assertInstanceOf(CompanionCodexMenu.class, steve.f_36096_);

            // A floating codex with no codex block left to edit at.
            g.run("close", "break Alex 2 64 2", "give Steve minecraft:book", "give Steve minecraft:gold_ingot",
                    "craft Steve companioncodex:companion_codex", "bind 86", "hold", "tick", "release", "tick");
            assertInstanceOf(CompanionCodexMenu.class, steve.f_36096_);
            // A random UUID is enough, because the distance refusal is all that comes back.
            assertTrue(send(g, Action.OPEN_EDITOR, UUID.randomUUID())
                    .contains("[chat] §7Your codex block is too far away to edit companions from here."));
        }
    }

    @Test
    void floatingCodexOpensByKeyOnceCrafted() {
        try (Game g = game()) {
            // Before any codex is crafted, the key gives an action-bar refusal and opens nothing.
            String before = g.run("login Steve", "bind 86", "hold", "tick", "release", "tick", "screen");
            assertTrue(before.contains("Steve [actionbar] §cCraft a Companion Codex block first."), before);
            assertTrue(before.contains("screen: none"));
            String crafted = g.run("give Steve minecraft:book", "give Steve minecraft:gold_ingot",
                    "craft Steve companioncodex:companion_codex");
            assertTrue(crafted.contains("crafted 1 x "), crafted);
            // Once one codex is crafted, the key opens the screen even though no codex block was
            // placed in this world.
            assertTrue(g.run("hold", "tick", "release", "tick", "screen").contains("screen: CompanionCodexScreen"));
            // Inside a vault the key opens nothing.
            assertTrue(g.run("close", "vault start Steve", "hold", "tick", "release", "tick", "screen")
                    .contains("screen: none"));
        }
    }

    @Test
    void storageResolverIsTheCodexStorage() {
        try (Game g = game()) {
            g.run("login Steve");
            ServerPlayer steve = g.launcher.player("Steve");
            ServerLevel overworld = g.launcher.server().m_129783_();
            // Zed is created directly and never deposited, so it exists only in the storages the
            // resolvers return.
            ItemStack zed = CompanionItem.create("Zed", "wolf", steve.m_142081_(), 5);
            CompanionItem.setCompanionHearts(zed, 2);
            // Two storages with different names and a different last argument, true here and false
            // for locked; the asserts below show what each one allows.
            PlayerCompanionStorage open = PlayerCompanionStorage.loadOrEmpty(overworld, steve.m_142081_(), "care_open", true);
            open.upsertSynced(overworld, zed);
            // With this resolver set, Rex's deposit lands in open, which then holds Zed and Rex.
            CompanionStorageRegistry.setResolver(p -> open);
            codexWith(g, "Rex owner=Steve");
            String screen = g.run("screen");
            assertTrue(screen.contains("Zed") && screen.contains("Rex"), screen);
            assertEquals(2, open.size());

            PlayerCompanionStorage locked = PlayerCompanionStorage.loadOrEmpty(overworld, steve.m_142081_(), "care_locked", false);
            locked.upsertSynced(overworld, zed);
            // Under locked, the menu deposit of Bo, the withdraw click, and the take and heal
            // packets for Zed all leave locked at one companion.
            CompanionStorageRegistry.setResolver(p -> locked);
            g.run("give Steve companion Bo owner=Steve", "give Steve the_vault:companion_heal", "sneakuse Steve 2 64 2",
                    "use Steve 2 64 2", "shift 27", ROW, "click 200 90 1", "tick 2");
            send(g, Action.TAKE_TO_INV, CompanionItem.getCompanionUUID(zed));
            send(g, Action.HEAL_COMPANION, CompanionItem.getCompanionUUID(zed));
            assertEquals(1, locked.size());
            // Zed keeps 2 hearts, Bo stays in the inventory, Zed never arrives there, and the
            // snack is not spent.
            assertEquals(2, CompanionItem.getCompanionHearts(stored(steve, "Zed")));
            String inv = g.run("inv Steve");
            assertTrue(inv.contains("x Bo") && !inv.contains("x Zed") && snacks(steve) == 1, inv);
        } finally {
            // Reset so that later tests use each player's own storage.
            CompanionStorageRegistry.setResolver(null);
        }
    }

    @Test
    void accessGateRefusesWithItsReason() {
        try (Game g = game()) {
            // A gate that returns a message refuses every player and shows that message.
            CompanionCodexBlock.setAccessGate(p -> new TextComponent("§cThe codex is sealed."));
            g.run("login Steve");
            String refused = codexWith(g, "Rex owner=Steve") + g.run("screen");
            assertTrue(refused.contains("Steve [actionbar] §cThe codex is sealed."), refused);
            assertTrue(refused.contains("screen: none"));
            // A gate that returns null lets the player in.
            CompanionCodexBlock.setAccessGate(p -> null);
            assertTrue(g.run("use Steve 2 64 2", "screen").contains("screen: CompanionCodexScreen"));
        } finally {
            // Reset so that later tests meet an ungated codex.
            CompanionCodexBlock.setAccessGate(null);
        }
    }
}
