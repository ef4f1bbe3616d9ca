// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** One kind of component; as a query it matches every entity that has it. */
public class ComponentType<ECS, T> implements Query<ECS> {
    @Override
    public boolean test(Archetype<ECS> archetype) { return archetype.contains(this); }
}
