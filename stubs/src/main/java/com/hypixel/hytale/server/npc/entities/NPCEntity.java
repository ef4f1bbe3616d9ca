// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>();
    private final String roleName;
    private final Role role = new Role();
    private volatile String appearance;

    public NPCEntity(String roleName) { this.roleName = roleName; }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public String getRoleName() { return roleName; }

    public Role getRole() { return role; }

    public String getAppearance() { return appearance; }

    public static void setAppearance(Ref<EntityStore> ref, String appearance, Store<EntityStore> store) {
        store.getComponent(ref, TYPE).appearance = appearance;
    }

    /** The NPC's running role; nothing in the stand-in acts on it. */
    public static class Role {
    }
}
