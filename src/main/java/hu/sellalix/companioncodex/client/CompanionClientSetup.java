/*
 * Client-only setup, attached by the mod constructor. Inside one queued main-thread task it binds
 * the codex menu type to CompanionCodexScreen and registers the keybind. It then subscribes the
 * static handlers of the input, network-event and editor-overlay classes to the Forge bus.
 */
package hu.sellalix.companioncodex.client;

import hu.sellalix.companioncodex.client.screen.CompanionCodexScreen;
import hu.sellalix.companioncodex.client.screen.codex.CodexEditorOverlay;
import hu.sellalix.companioncodex.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class CompanionClientSetup {

    private CompanionClientSetup() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The menu type is read with get() here, after registration has run, rather than
            // during construction.
            MenuScreens.m_96206_(ModMenus.COMPANION_CODEX.get(),
                    (menu, inventory, title) -> new CompanionCodexScreen(menu, inventory, title));
            ModKeybinds.register();

            MinecraftForge.EVENT_BUS.register(CompanionInputHandler.class);

            MinecraftForge.EVENT_BUS.register(CompanionClientNetworkEvents.class);

            MinecraftForge.EVENT_BUS.register(CodexEditorOverlay.class);
        });
    }
}
