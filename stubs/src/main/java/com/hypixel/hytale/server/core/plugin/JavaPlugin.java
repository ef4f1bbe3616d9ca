// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.nio.file.Path;
import java.util.function.Consumer;

public abstract class JavaPlugin {
    private static final Registry REGISTRY = new Registry();
    private final JavaPluginInit init;

    public JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public Path getDataDirectory() { return init.dataDirectory(); }

    public PluginManifest getManifest() { return init.manifest(); }

    public Registry getEntityStoreRegistry() { return REGISTRY; }

    public Registry getCommandRegistry() { return REGISTRY; }

    public Registry getEventRegistry() { return REGISTRY; }

    /** The server's systems, commands and event listeners. */
    public static class Registry {
        public void registerSystem(EntityEventSystem<?, ?> system) { Store.SYSTEMS.add(system); }

        public void registerCommand(CommandBase command) { HytaleServer.COMMANDS.put(command.getName(), command); }

        public <E> void registerGlobal(Class<E> type, Consumer<E> listener) {
            HytaleServer.LISTENERS.add(event -> { if (type.isInstance(event)) listener.accept(type.cast(event)); });
        }

        public <E> void register(Class<E> type, Consumer<E> listener) { registerGlobal(type, listener); }
    }
}
