/*
 * Registers the crest item and a block item for each codex block. Only the companion codex item is
 * assigned to the mod's creative tab. Both block items take their block from ModBlocks via get()
 * inside the supplier.
 */
package hu.sellalix.companioncodex.registry;

import hu.sellalix.companioncodex.CompanionCodex;
import hu.sellalix.companioncodex.item.CompanionCrestItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {

	public static final DeferredRegister<Item> ITEMS =
			DeferredRegister.create(ForgeRegistries.ITEMS, CompanionCodex.MOD_ID);

	public static final RegistryObject<CompanionCrestItem> COMPANION_CREST =
			ITEMS.register("companion_crest", CompanionCrestItem::new);

	public static final RegistryObject<BlockItem> COMPANION_CODEX =
			ITEMS.register("companion_codex",
					() -> new BlockItem(ModBlocks.COMPANION_CODEX.get(),
							new Item.Properties().m_41491_(ModCreativeTabs.COMPANION_TAB).m_41487_(1)));

	/**
	 * It has no creative tab assignment, so it is absent from the mod's tab.
	 */
	public static final RegistryObject<BlockItem> STREAMER_CODEX =
			ITEMS.register("streamer_codex",
					() -> new BlockItem(ModBlocks.STREAMER_CODEX.get(),
							new Item.Properties().m_41487_(1)));

	private ModItems() {}
}
