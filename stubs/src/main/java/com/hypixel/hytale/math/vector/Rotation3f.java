// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.math.vector;

public record Rotation3f(float pitch, float yaw, float roll) {
}
