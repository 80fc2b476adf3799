// Stand-in for Vault Hunters' own mod setup (iskallia.vault): what the host calls so the Vault Hunters stand-ins are registered.
package iskallia.vault.init;

import iskallia.vault.client.gui.screen.CompanionHomeScreen;
import iskallia.vault.event.PlayerEvents;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.common.MinecraftForge;

public class VaultSetup {
    private static boolean common;
    private static boolean client;

    /** Host, once per JVM: registers the the_vault items, blocks, block entity and menu types, and PlayerEvents on the game bus. */
    public static synchronized void common() {
        if (common) return;
        common = true;
        ModItems.register();
        ModBlocks.register();
        ModContainers.register();
        MinecraftForge.EVENT_BUS.register(PlayerEvents.class);
    }

    /** Host, once per JVM: the Companion Home screen for its menu type. */
    public static synchronized void client() {
        if (client) return;
        client = true;
        MenuScreens.m_96206_(ModContainers.COMPANION_HOME, CompanionHomeScreen::new);
    }
}
