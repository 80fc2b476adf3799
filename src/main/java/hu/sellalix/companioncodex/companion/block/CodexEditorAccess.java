package hu.sellalix.companioncodex.companion.block;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.pet.PartyPetManager;

import iskallia.vault.block.CompanionHomeBlock;
import iskallia.vault.block.CompanionTerrariumBlock;
import iskallia.vault.container.CompanionHomeContainer;
import iskallia.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Manual companion editing from the codex menu: a {@link CompanionHomeContainer} is
 * opened at the codex, bound to a companion held in the player's storage.
 *
 * <p>The single-editor-per-codex rule is enforced in
 * {@link CompanionCodexBlockEntity#beginEditorSession(ServerPlayer, java.util.UUID)} —
 * this class adds the checks around it, ends the session when the editor closes the
 * container, and pushes state to other open codex menus.
 */
public final class CodexEditorAccess {

    private CodexEditorAccess() {}

    /** Whether a codex editing station block ({@code CompanionHomeBlock}/{@code CompanionTerrariumBlock}) is face-adjacent to the codex. */
    public static boolean hasStationAdjacent(Level level, BlockPos codexPos) {
        // A null level or position counts as no station.
        if (level == null || codexPos == null) return false;
        // Checks all six faces, so a station above or below counts too; diagonal or farther blocks
        // never do.
        for (Direction dir : Direction.values()) {
            Block block = level.m_8055_(codexPos.m_142300_(dir)).m_60734_();
            if (block instanceof CompanionHomeBlock || block instanceof CompanionTerrariumBlock) {
                return true;
            }
        }
        return false;
    }

    /**
     * The codex position this viewer's manual editing applies to: the menu's own position
     * when they opened an in-world codex block, otherwise (floating menu — the menu reports
     * the player's own block pos) their last-used codex, valid while it is in the same
     * dimension and still loaded. Null means there is no codex to edit at.
     */
    @Nullable
    public static BlockPos resolveCodexPos(ServerPlayer player, BlockPos menuPos) {
        if (player == null) return null;
        // An in-world codex at the menu's position takes precedence over the remembered one.
        if (codexAt(player, menuPos) != null) return menuPos;
        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
        BlockPos remembered = storage.getLastCodexPos();
        ResourceLocation dim = storage.getLastCodexDim();
        // Either value missing means no codex has been remembered, so a floating menu has nothing
        // to edit at.
        if (remembered == null || dim == null) return null;
        // A remembered codex in another dimension is never used, even if a codex sits at the same
        // coordinates here.
        if (!player.f_19853_.m_46472_().m_135782_().equals(dim)) return null;
        if (!player.f_19853_.m_46805_(remembered)) return null;
        // The remembered position may no longer hold a codex; it still has to resolve to one.
        return codexAt(player, remembered) != null ? remembered : null;
    }

    /**
     * Whether manual editing can be offered for this menu: the player is not in a vault,
     * the codex resolves, nobody else holds a live editor session, the storage accepts
     * manual deposits and a station is attached to the codex.
     */
    public static boolean isAvailableFor(ServerPlayer player) {
        if (player == null) return false;
        // Editing is offered only from an open codex menu; any other open container yields false.
        if (!(player.f_36096_ instanceof CompanionCodexMenu menu)) return false;
        if (ServerVaults.get(player.m_183503_()).isPresent()) return false; // vault in progress
        BlockPos codexPos = resolveCodexPos(player, menu.getBlockPos());
        if (codexPos == null) return false;
        CompanionCodexBlockEntity codex = codexAt(player, codexPos);
        if (codex == null) return false;
        // A session held by someone else blocks only while it is live. A stale session counts as
        // free here because open() clears it.
        if (codex.isEditorBusyFor(player.m_142081_())
                && isSessionAlive(player.m_20194_(), codex, codexPos)) return false;
        if (!CompanionStorageRegistry.getActive(player).allowsManualDeposit()) return false;
        return hasStationAdjacent(player.f_19853_, codexPos);
    }

    /**
     * Opens the real container-backed editor with a companion pulled out of storage.
     */
    public static void open(ServerPlayer player, @Nullable UUID companionUUID) {
        // A missing companion id is ignored without a message.
        if (player == null || companionUUID == null) return;
        if (!(player.f_36096_ instanceof CompanionCodexMenu menu)) return;
        // open() does not depend on isAvailableFor having run. It repeats each check and messages
        // the player only where they can act on it.
        if (ServerVaults.get(player.m_183503_()).isPresent()) return; // vault in progress
        BlockPos codexPos = resolveCodexPos(player, menu.getBlockPos());
        if (codexPos == null) {
            player.m_6352_(new TextComponent(
                    "§7Your codex block is too far away to edit companions from here."),
                    player.m_142081_());
            return;
        }
        CompanionCodexBlockEntity codex = codexAt(player, codexPos);
        if (codex == null) return;

        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
        if (!storage.allowsManualDeposit()) {
            // Editing is only offered for storages that accept manual deposits.
            return;
        }
        // The companion must still be in this player's storage.
        if (storage.findByCompanionUUID(companionUUID).isEmpty()) return; // stale context
        if (storage.isMemberOfBoundParty(companionUUID)) {
            player.m_6352_(new TextComponent(
                    "§7That companion is in a party bound to a running vault."), player.m_142081_());
            return;
        }
        if (!hasStationAdjacent(player.f_19853_, codexPos)) {
            player.m_6352_(new TextComponent(
                    "§7Put a Companion Home or Companion Terrarium directly against"
                            + " the codex to edit companions."), player.m_142081_());
            return;
        }
        // The player's own existing session never counts as busy, so reopening falls through to
        // beginEditorSession, which accepts the same holder.
        if (codex.isEditorBusyFor(player.m_142081_())) {
            if (isSessionAlive(player.m_20194_(), codex, codexPos)) {
                player.m_6352_(new TextComponent(
                        "§7Someone else is editing at this codex right now."), player.m_142081_());
                return;
            }
            // The holder is gone or no longer in this codex's editor — stale session, recover.
            codex.endEditorSession(null);
        }
        // This can still fail if the companion left storage since the lookup above. The return is
        // silent.
        if (!codex.beginEditorSession(player, companionUUID)) return;

        // Runs after the session begins, so other viewers see the codex as occupied.
        notifyViewers(player, codexPos); // other viewers' menus refresh
        // Sync the bound contents to the client before opening the container.
        player.f_8906_.m_141995_(codex.m_183216_());
        // The container is bound to the codex's own position, so its slot reads and writes go
        // through the codex block entity.
        NetworkHooks.openGui(player, new CompanionHomeContainer.Provider(codexPos),
                buf -> buf.m_130064_(codexPos));
    }

    /** Ends the editor session when the editor closes the container, then reopens the codex menu. */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getContainer() instanceof CompanionHomeContainer home)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        BlockEntity be = player.f_19853_.m_7702_(home.getPos());
        // A container at a real Companion Home is not a codex, so closing it is ignored.
        if (!(be instanceof CompanionCodexBlockEntity codex)) return;
        // Only the session holder's close ends the session; other players closing have no effect.
        if (!codex.isEditorFor(player.m_142081_())) return; // not this player's session
        codex.endEditorSession(player.m_142081_());
        // The edited companion may be part of the party — rebuild the party pets.
        PartyPetManager.invalidate(player);
        notifyViewers(player, home.getPos()); // other viewers' menus refresh
        // Return to the codex menu on the next tick, unless the player disconnected or
        // another menu was opened in the meantime.
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        BlockPos codexPos = home.getPos();
        // The reopen is scheduled for the next server tick rather than done inside the close
        // handler.
        server.m_6937_(new TickTask(server.m_129921_() + 1, () -> {
            if (player.m_9232_()) return;
            if (player.f_36096_ != player.f_36095_) return;
            BlockEntity blockEntity = player.f_19853_.m_7702_(codexPos);
            // If the codex was broken in the meantime, nothing is reopened.
            if (blockEntity instanceof CompanionCodexBlockEntity reopened) {
                reopened.openMenuFor(player);
            }
        }));
    }

    /** Re-pushes the codex menu state to every other player with a codex menu open at this position. */
    private static void notifyViewers(ServerPlayer source, BlockPos codexPos) {
        MinecraftServer server = source.m_20194_();
        if (server == null || codexPos == null) return;
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            // The source player is skipped.
            if (other == source) continue;
            if (other.f_36096_ instanceof CompanionCodexMenu menu
                    && codexPos.equals(menu.getBlockPos())) {
                CompanionCodexMenu.pushStateToClient(other);
            }
        }
    }

    @Nullable
    private static CompanionCodexBlockEntity codexAt(ServerPlayer player, BlockPos pos) {
        if (pos == null) return null;
        BlockEntity be = player.f_19853_.m_7702_(pos);
        return be instanceof CompanionCodexBlockEntity codex ? codex : null;
    }

    /**
     * A session is live only while its holder is online and has a CompanionHomeContainer open at
     * this exact codex. Otherwise it counts as stale.
     */
    private static boolean isSessionAlive(@Nullable MinecraftServer server, CompanionCodexBlockEntity codex,
                                          BlockPos codexPos) {
        UUID holder = codex.getEditorPlayer();
        if (server == null || holder == null) return false;
        ServerPlayer other = server.m_6846_().m_11259_(holder);
        if (other == null) return false; // holder went offline
        return other.f_36096_ instanceof CompanionHomeContainer home
                && home.getPos().equals(codexPos);
    }
}
