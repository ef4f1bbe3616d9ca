// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency {
    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(); }
}
