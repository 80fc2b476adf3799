package hu.sellalix.companioncodex.companion;

import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;

import iskallia.vault.init.ModItems;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.world.data.ServerVaults;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Codex-native Companion Snack healing: restores one heart of a stored companion while
 * the codex menu is open, consuming one Companion Snack from the player's inventory.
 *
 * Companions are matched by their stored {@link CompanionItem#getCompanionUUID}.
 */
public final class CodexSnackHealing {

    private CodexSnackHealing() {}

    // ---- gating ----

    /**
     * True when this companion can be snack-healed: it has hearts left (a 0-heart
     * companion is retired -- nothing to heal) and sits below its max hearts.
     */
    public static boolean canHeal(ItemStack companion) {
        if (companion == null || companion.m_41619_()) return false;
        int hearts = CompanionItem.getCompanionHearts(companion);
        int maxHearts = CompanionItem.getCompanionMaxHearts(companion);
        // Healable only between 1 and max-1 hearts; e.g. 3/5 qualifies, while 0/5 and 5/5 do not.
        return hearts > 0 && hearts < maxHearts;
    }

    /** True when the open codex menu can heal right now: not in a vault, manual deposit
     *  is allowed and the player has a Companion Snack. */
    public static boolean isAvailableFor(ServerPlayer player) {
        if (player == null) return false;
        // Healing is offered only while the player's open container is the codex menu.
        if (!(player.f_36096_ instanceof CompanionCodexMenu)) return false;
        // A present vault for the player's level means the player is inside a vault.
        if (ServerVaults.get(player.m_183503_()).isPresent()) return false; // block during a vault
        if (!CompanionStorageRegistry.getActive(player).allowsManualDeposit()) return false;
        return findSnackSlot(player) >= 0;
    }

    // ---- mutation ----

    /**
     * Heals the stored companion by one heart (capped at max), consuming one Companion
     * Snack from a non-creative player's inventory. Requires the codex menu to be open,
     * no vault, manual deposit allowed and a snack present; reports the outcome to the
     * player's action bar.
     */
    public static void heal(ServerPlayer player, UUID companionUUID) {
        if (player == null || companionUUID == null) return;
        if (!(player.f_36096_ instanceof CompanionCodexMenu)) return;
        // Repeats the isAvailableFor gates, so a heal request is refused whenever those checks
        // would fail.
        if (ServerVaults.get(player.m_183503_()).isPresent()) return;

        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
        if (!storage.allowsManualDeposit()) return;

        Optional<ItemStack> opt = storage.findByCompanionUUID(companionUUID);
        // An unknown companion UUID is ignored without a message.
        if (opt.isEmpty()) return;
        ItemStack companion = opt.get();

        int hearts    = CompanionItem.getCompanionHearts(companion);
        int maxHearts = CompanionItem.getCompanionMaxHearts(companion);
        // Retired is checked before healthy, so a companion at 0 of 0 hearts reports retired.
        if (hearts <= 0) {
            player.m_5661_(new TextComponent("§cYour companion is retired.."), true);
            return; // 0-heart companion is retired; the snack can't bring it back
        }
        if (hearts >= maxHearts) {
            player.m_5661_(new TextComponent("§aThis companion is healthy!"), true);
            return;
        }

        int slot = findSnackSlot(player);
        if (slot < 0) {
            player.m_5661_(new TextComponent("§7You have no Companion Snack."), true);
            return;
        }

        // Applied before the snack is removed. Math.min keeps the result at or below max.
        CompanionItem.setCompanionHearts(companion, Math.min(hearts + 1, maxHearts));
        // Creative (instabuild) players heal without spending a snack.
        if (!player.m_150110_().f_35937_) {
            player.m_150109_().m_8020_(slot).m_41774_(1);
        }
        // Storage is updated through the overworld level, whichever dimension the player is in.
        ServerLevel overworld = player.m_20194_().m_129783_();
        storage.updateCompanion(overworld, companion);
        player.m_5661_(new TextComponent("§aYour companion was healed!"), true);
    }

    // ---- helpers ----

    /** Slot index of the first companion_heal snack, or -1. */
    private static int findSnackSlot(Player player) {
        Inventory inv = player.m_150109_();
        // Scans every inventory slot; the first snack found is the one consumed.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_150930_(ModItems.COMPANION_HEAL)) return i;
        }
        return -1;
    }
}
