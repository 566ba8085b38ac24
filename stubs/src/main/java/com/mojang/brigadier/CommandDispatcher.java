// Stand-in for com.mojang.brigadier.CommandDispatcher: only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree word by word: a literal child (whose requirement the source meets) is
     * preferred, otherwise the first argument child that parses. The last node reached must have
     * a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        reader.skipWhitespace();
        while (reader.canRead()) {
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            CommandNode<S> next = null;
            CommandNode<S> literal = node.getChild(word);
            if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
                next = literal;
            } else {
                for (CommandNode<S> child : node.getChildren()) {
                    // Takes the first argument child that parses and never backtracks, whereas the
                    // library tries every argument child and keeps the best full parse.
                    if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                        reader.setCursor(start);
                        try {
                            Object value = argument.getType().parse(reader);
                            if (reader.canRead() && reader.peek() != ' ') {
                                throw new CommandSyntaxException("Expected whitespace to end one argument");
                            }
                            arguments.put(argument.getName(), value);
                            next = child;
                            break;
                        } catch (CommandSyntaxException e) {
                            reader.setCursor(start);
                        }
                    }
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error at position "
                        + start + ": " + input + "<--[HERE]");
            }
            node = next;
            // Skips any run of whitespace, unlike the library, which skips exactly one separator
            // space.
            reader.skipWhitespace();
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }
}
