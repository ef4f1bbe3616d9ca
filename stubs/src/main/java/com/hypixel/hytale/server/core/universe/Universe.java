// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static Universe instance = new Universe();
    public final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentSkipListMap<>();

    public static Universe get() { return instance; }

    public static void reset() { instance = new Universe(); }

    public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Map<String, World> getWorlds() { return worlds; }

    /** The world of that name, made on first use. */
    public World getWorld(String name) { return worlds.computeIfAbsent(name, World::new); }
}
