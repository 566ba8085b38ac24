// Stand-in for com.mojang.brigadier.context.CommandContext: only what the mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;

    /**
     * The arguments map is dropped, unlike the library's context, which keeps it for getArgument.
     */
    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
}
