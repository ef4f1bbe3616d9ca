// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    public static final Registry REGISTRY = new Registry();
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    public Store<EntityStore> getStore() { return store; }

    public World getWorld() { return world; }

    @Override
    public String toString() { return world.getName(); }

    public static class Registry {
        private final ComponentType<EntityStore, NonSerialized> nonSerialized = new ComponentType<>();

        public ComponentType<EntityStore, NonSerialized> getNonSerializedComponentType() { return nonSerialized; }
    }
}
