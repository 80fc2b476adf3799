/*
 * Defines the mod's single creative tab. Its icon comes from the codex block item, and its label
 * is a fixed, untranslated string.
 */
package hu.sellalix.companioncodex.registry;

import hu.sellalix.companioncodex.CompanionCodex;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class ModCreativeTabs {

	public static final CreativeModeTab COMPANION_TAB = new CreativeModeTab(CompanionCodex.MOD_ID) {
		@Override
		public ItemStack m_6976_() {
			// A new stack is built on each call. ModItems must be registered before the icon is
			// requested.
			return new ItemStack(ModItems.COMPANION_CODEX.get());
		}

		@Override
		public Component m_40786_() {
			return new TextComponent("Companion Codex");
		}
	};

	private ModCreativeTabs() {}
}
