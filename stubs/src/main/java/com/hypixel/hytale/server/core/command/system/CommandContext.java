// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;

/** One run of a command: who sent it and its parsed arguments. */
public class CommandContext {
    public final PlayerRef sender;
    public final Map<RequiredArg<?>, Object> values = new HashMap<>();

    public CommandContext(PlayerRef sender) { this.sender = sender; }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
