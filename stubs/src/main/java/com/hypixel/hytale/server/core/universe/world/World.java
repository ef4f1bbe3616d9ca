// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** A world: its entity store and the one thread that runs its tasks. */
public class World {
    private final String name;
    private final EntityStore entityStore;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public World(String name) {
        this.name = name;
        this.entityStore = new EntityStore(this);
    }

    public String getName() { return name; }

    public EntityStore getEntityStore() { return entityStore; }

    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                HytaleServer.print("error on world " + name + ": " + e);
            }
        });
    }

    /** Runs the task on the world thread and waits for it. */
    public void executeAndWait(Runnable task) throws InterruptedException, ExecutionException { thread.submit(task).get(); }

    /** Finishes the queued tasks and ends the world thread. */
    public void drain() throws InterruptedException {
        thread.shutdown();
        thread.awaitTermination(10, TimeUnit.SECONDS);
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        for (Ref<EntityStore> ref : entityStore.getStore().entities) {
            UUIDComponent id = ref.getComponent(UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) return ref;
        }
        return null;
    }
}
