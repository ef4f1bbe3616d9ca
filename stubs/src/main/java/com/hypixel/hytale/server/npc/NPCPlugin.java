// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import it.unimi.dsi.fastutil.Pair;
import org.joml.Vector3d;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The NPC roles that the loaded asset packs define (and base-game roles the console spawned). */
public class NPCPlugin {
    private static NPCPlugin instance = new NPCPlugin();
    private final List<String> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() { return instance; }

    public static void reset() { instance = new NPCPlugin(); }

    public void addRole(String roleName) { if (!roles.contains(roleName)) roles.add(roleName); }

    public int getIndex(String roleName) { return roles.indexOf(roleName); }

    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                          Rotation3f rotation, Object holder, Object callback) {
        String role = roles.get(roleIndex);
        Ref<EntityStore> ref = store.addEntity(role);
        NPCEntity npc = new NPCEntity(role);
        store.putComponent(ref, NPCEntity.getComponentType(), npc);
        store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(ref.toString(), position, rotation));
        store.putComponent(ref, EntityStatMap.getComponentType(), new EntityStatMap(new EntityStatValue(100, 100)));
        store.putComponent(ref, MarkedEntitySupport.getComponentType(), new MarkedEntitySupport());
        HytaleServer.print("spawn " + ref + " in " + store.getExternalData() + " at " + HytaleServer.at(position));
        return Pair.of(ref, npc);
    }
}
