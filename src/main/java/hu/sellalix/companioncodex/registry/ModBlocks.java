/*
 * Holds the mod's deferred block register and two blocks, the companion codex and the streamer
 * codex. Each is built from its own copy of the same property chain, so a change to one chain does
 * not reach the other. ModItems and ModBlockEntities fetch these blocks through get(), and the
 * suppliers construct the blocks only when Forge runs this register.
 */
package hu.sellalix.companioncodex.registry;

import hu.sellalix.companioncodex.CompanionCodex;
import hu.sellalix.companioncodex.companion.block.CompanionCodexBlock;
import hu.sellalix.companioncodex.streamer.StreamerCodexBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {

	/**
	 * Entries are keyed by the mod id plus the names passed to register. The matching item entries
	 * reuse the same names.
	 */
	public static final DeferredRegister<Block> BLOCKS =
			DeferredRegister.create(ForgeRegistries.BLOCKS, CompanionCodex.MOD_ID);

	/**
	 * Hardness 2.5, blast resistance 6.0, no occlusion.
	 */
	public static final RegistryObject<CompanionCodexBlock> COMPANION_CODEX =
			BLOCKS.register("companion_codex",
					() -> new CompanionCodexBlock(BlockBehaviour.Properties.m_60939_(Material.f_76320_)
							.m_60913_(2.5f, 6.0f)
							.m_60955_()
							.m_60918_(SoundType.f_56736_)));

	/**
	 * The Streamer Codex: a sibling to the Companion Codex with the same
	 * block properties. It has no BlockEntity.
	 */
	public static final RegistryObject<StreamerCodexBlock> STREAMER_CODEX =
			BLOCKS.register("streamer_codex",
					() -> new StreamerCodexBlock(BlockBehaviour.Properties.m_60939_(Material.f_76320_)
							.m_60913_(2.5f, 6.0f)
							.m_60955_()
							.m_60918_(SoundType.f_56736_)));

	private ModBlocks() {}
}
