
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static PermissionsModule instance = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return instance; }

    public static void reset() { instance = new PermissionsModule(); }

    public void grant(UUID uuid, String permission) { granted.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission); }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> permissions = granted.getOrDefault(uuid, Set.of());
        return permissions.contains(permission) || permissions.contains("*");
    }
}
