// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** Handles each event of its type that Store.invoke sends to an entity. */
public abstract class EntityEventSystem<ECS, E> {
    public final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> buffer, E event);

    public Query<ECS> getQuery() { return null; }

    public Set<Dependency<ECS>> getDependencies() { return Set.of(); }

    public SystemGroup<ECS> getGroup() { return null; }
}
