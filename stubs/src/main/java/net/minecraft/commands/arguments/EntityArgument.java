// Stand-in for Minecraft's EntityArgument: a player argument (a name, or @s / @p) resolved against the server's players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() { }

    public static EntityArgument m_91466_() { return new EntityArgument(); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String selector = reader.readUnquotedString();
        if (selector.isEmpty()) throw new CommandSyntaxException("Expected a player", reader);
        return selector;
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        // @p resolves here to the source's own player, or failing that the first listed player;
        // Minecraft picks the player nearest the source's position.
        if (selector.equals("@s") || selector.equals("@p")) {
            player = source.m_230896_();
            if (player == null && selector.equals("@p") && !source.m_81377_().m_6846_().m_11314_().isEmpty()) {
                player = source.m_81377_().m_6846_().m_11314_().get(0);
            }
        } else {
            player = source.m_81377_().m_6846_().m_11255_(selector);
        }
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }
}
