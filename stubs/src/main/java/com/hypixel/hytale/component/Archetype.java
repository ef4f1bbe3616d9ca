// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** A set of component types; as a query it matches every entity that has all of them. */
public class Archetype<ECS> implements Query<ECS> {
    private final Set<ComponentType<ECS, ?>> types;

    public Archetype(Set<ComponentType<ECS, ?>> types) { this.types = types; }

    public static <ECS> Archetype<ECS> empty() { return new Archetype<>(Set.of()); }

    public boolean contains(ComponentType<ECS, ?> type) { return types.contains(type); }

    @Override
    public boolean test(Archetype<ECS> archetype) { return archetype.types.containsAll(types); }
}
