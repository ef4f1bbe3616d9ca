
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class SoundEvent {
    /**
     * Only this one sound has an index in this stub, so any other name gives -1; in the game, the
     * map holds the sound events loaded from asset packs.
     */
    private static final AssetMap ASSETS = new AssetMap("SFX_Unarmed_Impact");

    public static AssetMap getAssetMap() { return ASSETS; }
}
