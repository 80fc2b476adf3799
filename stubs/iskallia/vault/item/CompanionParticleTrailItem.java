// Stand-in for Vault Hunters iskallia.vault.item.CompanionParticleTrailItem: a cosmetic trail item with a colour and trail type.
package iskallia.vault.item;

import iskallia.vault.init.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CompanionParticleTrailItem extends Item {
    public enum TrailType {
        SCRAPE,
        HEART,
        GRID_GATEWAY
    }

    public CompanionParticleTrailItem(Item.Properties properties) {
        super(properties);
    }

    public static ItemStack create(int colour, TrailType type) {
        ItemStack stack = new ItemStack(ModItems.COMPANION_PARTICLE_TRAIL);
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_("Colour", colour);
        tag.m_128359_("Trail", type.name());
        return stack;
    }
}
