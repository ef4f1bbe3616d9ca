// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.Gson;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Loads plug-ins by the Main of their manifest.json and runs their lifecycle. */
public class PluginManager {
    public static final List<JavaPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    /** Loads a plug-in jar (or its unpacked folder); its data directory is mods/Group_Name below the run folder. */
    public static void load(Path source, Path runFolder) throws Exception {
        Path root = Files.isDirectory(source) ? source : FileSystems.newFileSystem(source).getPath("/");
        PluginManifest manifest = new Gson().fromJson(Files.readString(root.resolve("manifest.json")), PluginManifest.class);
        ClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, PluginManager.class.getClassLoader());
        Path dataDirectory = runFolder.resolve("mods").resolve(manifest.Group + "_" + manifest.Name);
        PLUGINS.add((JavaPlugin) loader.loadClass(manifest.Main).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest, dataDirectory)));
        if (manifest.IncludesAssetPack) AssetModule.get().registerPack(manifest.Group + ":" + manifest.Name, root, manifest, AssetPack.PackSource.MODS);
    }

    public static void setupAll() { PLUGINS.forEach(JavaPlugin::setup); }

    public static void startAll() { PLUGINS.forEach(JavaPlugin::start); }

    public static void shutdownAll() { PLUGINS.forEach(JavaPlugin::shutdown); }
}
