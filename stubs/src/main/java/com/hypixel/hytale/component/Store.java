// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/** The entities of one world, each a map of components. */
public class Store<ECS> {
    /** Every registered event system, in registration order. */
    public static final List<EntityEventSystem<?, ?>> SYSTEMS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    public final List<Ref<ECS>> entities = new CopyOnWriteArrayList<>();
    private final ECS externalData;

    public Store(ECS externalData) { this.externalData = externalData; }

    public ECS getExternalData() { return externalData; }

    public Ref<ECS> addEntity(String name) { return add(new Ref<>(NEXT_ID.getAndIncrement(), name, this, new ConcurrentHashMap<>())); }

    /** Moves an entity to another store: the old ref turns invalid, the new one keeps id and components. */
    public Ref<ECS> moveEntity(Ref<ECS> ref, Store<ECS> to) {
        entities.remove(ref);
        ref.valid = false;
        return to.add(new Ref<>(ref.id, ref.name, to, ref.components));
    }

    private Ref<ECS> add(Ref<ECS> ref) {
        entities.add(ref);
        return ref;
    }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) { return ref.getComponent(type); }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) { ref.components.put(type, component); }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (!entities.remove(ref)) return;
        ref.valid = false;
        HytaleServer.print("remove " + ref + " from " + externalData);
    }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) { return new Archetype<>(ref.components.keySet()); }

    /** Runs every registered event system for this event's type on the entity. */
    @SuppressWarnings("unchecked")
    public <E> void invoke(Ref<ECS> ref, E event) {
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(List.of(ref));
        for (EntityEventSystem<?, ?> system : SYSTEMS) {
            if (system.eventType.isInstance(event)) ((EntityEventSystem<ECS, E>) system).handle(0, chunk, this, new CommandBuffer<>(), event);
        }
    }

    public void forEachChunk(Query<ECS> query, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        List<Ref<ECS>> matching = new ArrayList<>();
        for (Ref<ECS> ref : entities) if (query.test(getArchetype(ref))) matching.add(ref);
        consumer.accept(new ArchetypeChunk<>(matching), new CommandBuffer<>());
    }
}
