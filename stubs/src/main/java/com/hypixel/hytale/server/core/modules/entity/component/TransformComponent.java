
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

public class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>();
    private final String entity;
    private final Rotation3f rotation;
    private volatile Vector3d position;

    public TransformComponent(String entity, Vector3d position, Rotation3f rotation) {
        this.entity = entity;
        this.position = position;
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }

    public Vector3d getPosition() { return position; }

    public Rotation3f getRotation() { return rotation; }

    public void setPosition(Vector3d position) {
        this.position = position;
        HytaleServer.print("teleport " + entity + " to " + HytaleServer.at(position));
    }
}
