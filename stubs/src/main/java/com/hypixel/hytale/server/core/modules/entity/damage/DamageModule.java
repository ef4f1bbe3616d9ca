
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>();

    public static DamageModule get() { return INSTANCE; }

    public SystemGroup<EntityStore> getFilterDamageGroup() { return filterDamageGroup; }

    /** Registered after every plug-in system: takes a hit that none cancelled off the target's Health. */
    public static class ApplyDamage extends EntityEventSystem<EntityStore, Damage> {
        public ApplyDamage() { super(Damage.class); }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> buffer, Damage damage) {
            String target = chunk.getReferenceTo(index).toString();
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            EntityStatValue health = stats == null ? null : stats.get(EntityStatType.getAssetMap().getIndex("Health"));
            if (damage.isCancelled() || health == null) {
                HytaleServer.print("hit on " + target + " cancelled");
                return;
            }
            health.set(health.get() - damage.getAmount());
            HytaleServer.print("hit on " + target + " for " + damage.getAmount() + ", health " + health.get());
        }
    }
}
