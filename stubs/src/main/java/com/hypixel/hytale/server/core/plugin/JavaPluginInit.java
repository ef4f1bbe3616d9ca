// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public record JavaPluginInit(PluginManifest manifest, Path dataDirectory) {
}
