// Stand-in for Minecraft 1.18.2 net.minecraft.commands.Commands: holds the server's command dispatcher and runs command lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.TextComponent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** The dispatcher commands are registered into (plain helper). */
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /**
     * Runs a command line as source (plain helper). A parse error or a failure thrown by the command is sent to the
     * source as a failure message and gives 0.
     */
    public int performCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(new TextComponent(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(new TextComponent("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
