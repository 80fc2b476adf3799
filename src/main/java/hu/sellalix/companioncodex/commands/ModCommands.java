/*
 * Registers an operator-only "/cc reload" command (permission level 2) that re-reads the codex
 * config and then sends the freshly loaded values to each online player, so clients match the
 * server. The reload must finish before the sync loop, or players would receive the old settings.
 */
package hu.sellalix.companioncodex.commands;

import com.mojang.brigadier.CommandDispatcher;

import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.network.codex.ClientboundConfigSyncPacket;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ModCommands {

    private ModCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("cc")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("reload").executes(ctx -> {
                    CodexConfig.load();
                    MinecraftServer server = ctx.getSource().m_81377_();
                    // Without a server there are no players to sync, but the config is still
                    // reloaded and success still reported.
                    if (server != null) {
                        for (ServerPlayer player : server.m_6846_().m_11314_()) {
                            ClientboundConfigSyncPacket.sendTo(player);
                        }
                    }
                    ctx.getSource().m_81354_(
                            new TextComponent("§a[Companion Codex] §7config reloaded (config/companioncodex/codex.json)"), true);
                    // Brigadier counts the returned 1 as one successful execution.
                    return 1;
                })));
    }
}
