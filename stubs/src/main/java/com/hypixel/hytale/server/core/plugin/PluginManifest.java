// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.plugin;

/** A plug-in's manifest.json. */
public class PluginManifest {
    public String Group;
    public String Name;
    public String Version;
    public String Description;
    public String Main;
    public boolean IncludesAssetPack;
}
