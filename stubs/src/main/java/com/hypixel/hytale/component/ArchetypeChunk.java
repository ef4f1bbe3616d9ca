// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS> {
    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(List<Ref<ECS>> refs) { this.refs = refs; }

    public int size() { return refs.size(); }

    public <T> T getComponent(int index, ComponentType<ECS, T> type) { return refs.get(index).getComponent(type); }

    public Ref<ECS> getReferenceTo(int index) { return refs.get(index); }
}
