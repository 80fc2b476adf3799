// Stand-in for Vault Hunters iskallia.vault.init.ModItems: the Vault Hunters items the mod and the host use, registered as the_vault:*.
package iskallia.vault.init;

import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionParticleTrailItem;
import iskallia.vault.item.gear.TemporalShardItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public class ModItems {
    public static final CompanionItem COMPANION = new CompanionItem(new Item.Properties().m_41487_(1));
    /** The Companion Snack that heals a companion. */
    public static final Item COMPANION_HEAL = new Item(new Item.Properties());
    public static final TemporalShardItem TEMPORAL_SHARD = new TemporalShardItem(new Item.Properties());
    public static final CompanionParticleTrailItem COMPANION_PARTICLE_TRAIL = new CompanionParticleTrailItem(new Item.Properties().m_41487_(1));
    /** Loot from companion relics (ClassicLootLogic); tag "Modifier" names the relic modifier. */
    public static final Item RELIC_FRAGMENT = new Item(new Item.Properties());
    public static final Item ANCIENT_RELIC_FRAGMENT = new Item(new Item.Properties());

    /** Registers the items in ForgeRegistries.ITEMS (called once by VaultSetup.common). */
    static void register() {
        register("companion", COMPANION);
        register("companion_heal", COMPANION_HEAL);
        register("temporal_shard", TEMPORAL_SHARD);
        register("companion_particle_trail", COMPANION_PARTICLE_TRAIL);
        register("relic_fragment", RELIC_FRAGMENT);
        register("ancient_relic_fragment", ANCIENT_RELIC_FRAGMENT);
    }

    static void register(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("the_vault", path), item);
    }
}
