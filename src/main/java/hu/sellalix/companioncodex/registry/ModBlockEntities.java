/*
 * Registers the block entity type for the companion codex under the mod id. The supplier binds
 * CompanionCodexBlockEntity's constructor to the block from ModBlocks, which it fetches with get()
 * only when Forge runs this register.
 */
package hu.sellalix.companioncodex.registry;

import hu.sellalix.companioncodex.CompanionCodex;
import hu.sellalix.companioncodex.companion.block.CompanionCodexBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {

	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(ForgeRegistries.BLOCK_ENTITIES, CompanionCodex.MOD_ID);

	public static final RegistryObject<BlockEntityType<CompanionCodexBlockEntity>> COMPANION_CODEX =
			BLOCK_ENTITIES.register("companion_codex",
					() -> BlockEntityType.Builder.m_155273_(
							CompanionCodexBlockEntity::new,
							ModBlocks.COMPANION_CODEX.get()).m_58966_(null));

	private ModBlockEntities() {}
}
