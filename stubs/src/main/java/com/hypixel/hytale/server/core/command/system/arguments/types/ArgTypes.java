// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** Argument types: each parses one word, or throws for a malformed one. */
public class ArgTypes {
    public static final Function<String, String> STRING = word -> word;
    public static final Function<String, Integer> INTEGER = Integer::parseInt;
}
