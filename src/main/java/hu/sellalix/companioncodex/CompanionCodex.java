/*
 * Entry point of the mod. The constructor attaches the item, block, block-entity and menu
 * registers to the mod bus and subscribes the static handlers of several classes to the game-wide
 * Forge bus. It adds a client-setup listener only when running on the client. Config loading and
 * the registration of both network channels wait for common setup, where they run in order inside
 * one queued main-thread task.
 */
package hu.sellalix.companioncodex;

import hu.sellalix.companioncodex.client.CompanionClientSetup;
import hu.sellalix.companioncodex.commands.ModCommands;
import hu.sellalix.companioncodex.companion.block.CodexEditorAccess;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.event.CompanionCodexInteractionHandler;
import hu.sellalix.companioncodex.companion.event.VaultLifecycleHandler;
import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.network.CompanionAuthNetwork;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.registry.ModBlockEntities;
import hu.sellalix.companioncodex.registry.ModBlocks;
import hu.sellalix.companioncodex.registry.ModItems;
import hu.sellalix.companioncodex.registry.ModMenus;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(CompanionCodex.MOD_ID)
public final class CompanionCodex {

    public static final String MOD_ID = "companioncodex";
    public static final Logger LOGGER = LogManager.getLogger("CompanionCodex");

    public CompanionCodex() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // The method reference ties the listener to the instance Forge constructs for this mod.
        modBus.addListener(this::commonSetup);

        // Deferred registers must join the mod bus during construction; attaching them later would
        // miss the registry events they fill from.
        ModItems.ITEMS.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModMenus.MENUS.register(modBus);

        // Registering a Class object subscribes only that class's static @SubscribeEvent methods,
        // so no instance is ever created for these handlers.
        MinecraftForge.EVENT_BUS.register(CompanionStorageRegistry.class);
        MinecraftForge.EVENT_BUS.register(VaultLifecycleHandler.class);
        MinecraftForge.EVENT_BUS.register(CompanionCodexInteractionHandler.class);
        MinecraftForge.EVENT_BUS.register(CodexEditorAccess.class);
        MinecraftForge.EVENT_BUS.register(ModCommands.class);

        // The nested supplier keeps CompanionClientSetup from being loaded on a dedicated server,
        // where the client classes it references do not exist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                modBus.addListener(CompanionClientSetup::onClientSetup));

        LOGGER.info("Companion Codex {} constructing", MOD_ID);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the task to the main thread, so the log line below is written before
        // the config and channels are actually set up.
        event.enqueueWork(() -> {
            CodexConfig.load();
            CompanionCodexNetwork.register();
            CompanionAuthNetwork.register();
        });
        LOGGER.info("Companion Codex common setup complete");
    }
}
