// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;

public record PlaySoundEvent3D(int soundEventIndex, SoundCategory category, Position position, float volume, float pitch) {
}
