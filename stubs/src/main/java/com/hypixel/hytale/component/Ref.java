// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component;

import java.util.Map;

/** An entity of one store; it stays valid until removed from that store. */
public class Ref<ECS> extends Holder<ECS> {
    public final int id;
    public final String name;
    public final Store<ECS> store;
    volatile boolean valid = true;

    Ref(int id, String name, Store<ECS> store, Map<ComponentType<ECS, ?>, Object> components) {
        super(components);
        this.id = id;
        this.name = name;
        this.store = store;
    }

    public boolean isValid() { return valid; }

    @Override
    public String toString() { return "#" + id + " " + name; }
}
