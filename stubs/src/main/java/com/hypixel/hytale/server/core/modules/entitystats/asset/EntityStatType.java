
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.assetstore.AssetMap;

public class EntityStatType {
    private static final AssetMap ASSETS = new AssetMap("Health");

    public static AssetMap getAssetMap() { return ASSETS; }
}
