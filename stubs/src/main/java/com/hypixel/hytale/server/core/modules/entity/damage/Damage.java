
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A hit on an entity, sent through Store.invoke. */
public class Damage {
    public static final String IMPACT_SOUND_EFFECT = "ImpactSoundEffect";
    private final Source source;
    private final DamageCause cause;
    private final Map<String, Object> meta = new ConcurrentHashMap<>();
    private float amount;
    private boolean cancelled;

    public Damage(Source source, DamageCause cause, float amount) {
        this.source = source;
        this.cause = cause;
        this.amount = amount;
    }

    public Source getSource() { return source; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    public void putMetaObject(String key, Object value) { meta.put(key, value); }

    public interface Source {
    }

    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) { this.ref = ref; }

        public Ref<EntityStore> getRef() { return ref; }
    }

    public record SoundEffect(int soundEventIndex) {
    }
}
