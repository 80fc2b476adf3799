// Stand-in for Vault Hunters iskallia.vault.init.ModBlocks: the Companion Home and Terrarium blocks and their block entity type.
package iskallia.vault.init;

import iskallia.vault.block.CompanionHomeBlock;
import iskallia.vault.block.CompanionTerrariumBlock;
import iskallia.vault.block.entity.CompanionHomeTileEntity;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.registries.ForgeRegistries;

public class ModBlocks {
    public static final CompanionHomeBlock COMPANION_HOME =
            new CompanionHomeBlock(BlockBehaviour.Properties.m_60939_(Material.f_76320_).m_60913_(2.0F, 6.0F));
    public static final CompanionTerrariumBlock COMPANION_TERRARIUM =
            new CompanionTerrariumBlock(BlockBehaviour.Properties.m_60939_(Material.f_76320_).m_60913_(2.0F, 6.0F).m_60955_());
    public static final BlockEntityType<CompanionHomeTileEntity> COMPANION_HOME_TILE_ENTITY =
            new BlockEntityType<>(CompanionHomeTileEntity::new, Set.of(COMPANION_HOME, COMPANION_TERRARIUM));

    /** Registers the blocks, their items and the block entity type (called once by VaultSetup.common). */
    static void register() {
        register("companion_home", COMPANION_HOME);
        register("companion_terrarium", COMPANION_TERRARIUM);
        ForgeRegistries.BLOCK_ENTITIES.register(new ResourceLocation("the_vault", "companion_home"), COMPANION_HOME_TILE_ENTITY);
    }

    private static void register(String path, Block block) {
        ResourceLocation id = new ResourceLocation("the_vault", path);
        ForgeRegistries.BLOCKS.register(id, block);
        ForgeRegistries.ITEMS.register(id, new BlockItem(block, new Item.Properties()));
    }
}
