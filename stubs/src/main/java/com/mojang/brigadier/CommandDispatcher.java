// Stand-in for brigadier's CommandDispatcher: holds a command tree, parses input against it and runs the match.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the first branch, in getChildren order, that parses to a node with a command; brigadier
 * parses every fitting branch and chooses among them, and it also follows redirects, which these
 * nodes lack.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses {@code input} (without a leading slash) and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandSyntaxException[] best = {null};
        Match<S> match = parseChildren(root, reader, source, new HashMap<>(), best);
        if (match == null) {
            throw best[0] != null ? best[0] : new CommandSyntaxException("Unknown or incomplete command", input, 0);
        }
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) { }

    private Match<S> parseChildren(CommandNode<S> node, StringReader reader, S source,
                                   Map<String, Object> arguments, CommandSyntaxException[] best) {
        if (!reader.canRead() && node != root) {
            if (node.getCommand() != null) return new Match<>(node, arguments);
            remember(best, new CommandSyntaxException("Unknown or incomplete command", reader));
            return null;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(r, args);
                if (r.canRead()) {
                    if (r.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", r);
                    }
                    r.skip();
                    if (!r.canRead()) throw new CommandSyntaxException("Unknown or incomplete command", r);
                }
            } catch (CommandSyntaxException e) {
                remember(best, e);
                continue;
            }
            Match<S> match = parseChildren(child, r, source, args, best);
            if (match != null) return match;
        }
        if (best[0] == null) remember(best, new CommandSyntaxException("Unknown or incomplete command", reader));
        return null;
    }

    private static void remember(CommandSyntaxException[] best, CommandSyntaxException e) {
        if (best[0] == null || e.getCursor() > best[0].getCursor()) best[0] = e;
    }
}
