// Stand-in for Vault Hunters iskallia.vault.core.vault.ClassicLootLogic: relic loot a vault gives from the looter's active companion.
package iskallia.vault.core.vault;

import com.mojang.datafixers.util.Pair;

import iskallia.vault.init.ModItems;
import iskallia.vault.item.CompanionItem;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ClassicLootLogic {
    /** One relic fragment per modifier of the companion's relics, added to the loot. */
    public void generateRelicFragments(LivingEntity entity, List<ItemStack> loot) {
        Optional<ItemStack> companion = CompanionItem.getCompanion(entity);
        if (companion.isEmpty() || !canGiveLoot(companion.get())) return;
        for (Pair<Integer, List<ResourceLocation>> relic : CompanionItem.getAllRelics(companion.get()).values()) {
            addFragments(ModItems.RELIC_FRAGMENT, relic.getSecond(), loot);
        }
    }

    /** The same relic fragments, found in treasure sand. */
    public void generateRelicFragmentsTreasureSand(LivingEntity entity, List<ItemStack> loot) {
        Optional<ItemStack> companion = CompanionItem.getCompanion(entity);
        if (companion.isEmpty() || !canGiveLoot(companion.get())) return;
        for (Pair<Integer, List<ResourceLocation>> relic : CompanionItem.getAllRelics(companion.get()).values()) {
            addFragments(ModItems.RELIC_FRAGMENT, relic.getSecond(), loot);
        }
    }

    /** One ancient relic fragment per modifier of the companion's ancient relic. */
    public void generateAncientRelics(LivingEntity entity, List<ItemStack> loot) {
        Optional<ItemStack> companion = CompanionItem.getCompanion(entity);
        if (companion.isEmpty() || !canGiveLoot(companion.get())) return;
        CompanionItem.getAncientRelic(companion.get())
                .ifPresent(relic -> addFragments(ModItems.ANCIENT_RELIC_FRAGMENT, relic.getSecond(), loot));
    }

    private static boolean canGiveLoot(ItemStack companion) {
        return CompanionItem.isActive(companion) && CompanionItem.getCompanionHearts(companion) > 0;
    }

    private static void addFragments(Item item, List<ResourceLocation> modifiers, List<ItemStack> loot) {
        for (ResourceLocation id : modifiers) {
            ItemStack fragment = new ItemStack(item);
            fragment.m_41784_().m_128359_("Modifier", id.toString());
            loot.add(fragment);
        }
    }
}
