// Stand-in for Vault Hunters iskallia.vault.init.ModContainers: the Vault Hunters menu types the mod opens.
package iskallia.vault.init;

import iskallia.vault.container.CompanionHomeContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.ForgeRegistries;

public class ModContainers {
    public static final MenuType<CompanionHomeContainer> COMPANION_HOME = IForgeMenuType.create(
            (id, inv, buf) -> new CompanionHomeContainer(id, inv, buf == null ? BlockPos.f_121853_ : buf.m_130135_()));

    /** Registers the menu types (called once by VaultSetup.common). */
    static void register() {
        ForgeRegistries.CONTAINERS.register(new ResourceLocation("the_vault", "companion_home"), COMPANION_HOME);
    }
}
