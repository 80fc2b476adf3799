// Stand-in for Vault Hunters iskallia.vault.event.PlayerEvents: per-tick handling of the companion worn in the Curios head slot.
package iskallia.vault.event;

import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionPetManager;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PlayerEvents {
    /** A worn companion with hearts left and not resting is active and has its pet out. */
    @SubscribeEvent
    public static void spawnCompanionWhenEquipped(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Optional<ItemStack> companion = CompanionItem.getCompanion(player);
        if (companion.isEmpty()) return;
        ItemStack stack = companion.get();
        boolean active = CompanionItem.getCompanionHearts(stack) > 0 && !CompanionItem.isOnCooldown(stack);
        CompanionItem.setActive(stack, active);
        if (active) {
            CompanionPetManager.ensurePetExists(player, stack);
        } else {
            CompanionPetManager.despawnPet(player);
        }
    }

    /** No companion worn: its pet goes away. */
    @SubscribeEvent
    public static void despawnCompanionWhenUnequipped(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (CompanionItem.getCompanion(player).isEmpty()) {
            CompanionPetManager.despawnPet(player);
        }
    }
}
