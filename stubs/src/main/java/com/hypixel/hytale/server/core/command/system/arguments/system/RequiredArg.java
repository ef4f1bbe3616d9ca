// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public class RequiredArg<T> {
    public final String name;
    public final Function<String, T> type;

    public RequiredArg(String name, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T get(CommandContext context) { return (T) context.values.get(this); }
}
