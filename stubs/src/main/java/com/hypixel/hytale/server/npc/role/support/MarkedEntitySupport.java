// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The entities an NPC has marked, by slot name and by slot number. */
public class MarkedEntitySupport {
    private static final ComponentType<EntityStore, MarkedEntitySupport> TYPE = new ComponentType<>();
    private final Map<String, Ref<EntityStore>> named = new ConcurrentHashMap<>();
    private final Map<Integer, Ref<EntityStore>> numbered = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, MarkedEntitySupport> getComponentType() { return TYPE; }

    public void setMarkedEntity(String slot, Ref<EntityStore> ref) { named.put(slot, ref); }

    public void setMarkedEntity(int slot, Ref<EntityStore> ref) { numbered.put(slot, ref); }

    public Ref<EntityStore> getMarkedEntityRef(String slot) { return named.get(slot); }
}
