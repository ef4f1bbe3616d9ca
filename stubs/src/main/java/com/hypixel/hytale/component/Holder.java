// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component;

import java.util.Map;

/** An entity's components by type. */
public class Holder<ECS> {
    protected final Map<ComponentType<ECS, ?>, Object> components;

    protected Holder(Map<ComponentType<ECS, ?>, Object> components) { this.components = components; }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) { return (T) components.get(type); }
}
