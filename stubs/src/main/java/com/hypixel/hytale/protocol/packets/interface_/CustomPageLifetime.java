// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime { CanDismiss }
