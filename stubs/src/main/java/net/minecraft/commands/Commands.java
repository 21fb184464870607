// Stand-in for Minecraft's Commands: the server's brigadier dispatcher with the one vanilla command the examples and tests use
// (/gamerule keepInventory), and the literal/argument builders.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers {@code /gamerule keepInventory true|false} for operators (level 2). */
    public Commands() {
        LiteralArgumentBuilder<CommandSourceStack> keepInventory = m_82127_("keepInventory");
        for (boolean value : new boolean[] {true, false}) {
            keepInventory.then(m_82127_(String.valueOf(value)).executes(ctx -> {
                ctx.getSource().m_81377_().m_129783_().m_46469_().set(GameRules.f_46133_, value);
                ctx.getSource().m_288197_(() -> Component.m_237113_("Gamerule keepInventory is now set to: " + value), true);
                return 1;
            }));
        }
        dispatcher.register(m_82127_("gamerule").requires(source -> source.m_6761_(2)).then(keepInventory));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading "/" is dropped); a syntax or run error is sent to the source as a failure. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }
}
