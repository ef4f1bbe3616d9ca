// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.assetstore;

public class AssetPack {
    public enum PackSource { MODS }
}
