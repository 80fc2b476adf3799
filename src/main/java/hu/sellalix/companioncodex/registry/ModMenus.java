/*
 * Registers the codex menu type. Through IForgeMenuType.create, the client side builds each menu
 * with CompanionCodexMenu::fromNetwork from the extra data the server sends when it opens the
 * menu.
 */
package hu.sellalix.companioncodex.registry;

import hu.sellalix.companioncodex.CompanionCodex;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {

	public static final DeferredRegister<MenuType<?>> MENUS =
			DeferredRegister.create(ForgeRegistries.CONTAINERS, CompanionCodex.MOD_ID);

	public static final RegistryObject<MenuType<CompanionCodexMenu>> COMPANION_CODEX =
			MENUS.register("companion_codex",
					() -> IForgeMenuType.create(CompanionCodexMenu::fromNetwork));

	private ModMenus() {}
}
