// Stand-in for Forge 1.18.2 net.minecraftforge.registries.ForgeRegistries: the game registries the mod adds to.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only four registries, each starting empty; Forge's hold many more, prefilled with vanilla
 * entries.
 */
public final class ForgeRegistries {
    public static final ForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(new ResourceLocation("minecraft", "block"));
    public static final ForgeRegistry<Item> ITEMS = new ForgeRegistry<>(new ResourceLocation("minecraft", "item"));
    public static final ForgeRegistry<BlockEntityType<?>> BLOCK_ENTITIES =
            new ForgeRegistry<>(new ResourceLocation("minecraft", "block_entity_type"));
    public static final ForgeRegistry<MenuType<?>> CONTAINERS = new ForgeRegistry<>(new ResourceLocation("minecraft", "menu"));

    private ForgeRegistries() {}
}
