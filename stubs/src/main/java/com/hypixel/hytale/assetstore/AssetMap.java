// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.assetstore;

import java.util.List;

/** The names an asset type knows, by index. */
public class AssetMap {
    private final List<String> names;

    public AssetMap(String... names) { this.names = List.of(names); }

    public int getIndex(String name) { return names.indexOf(name); }
}
