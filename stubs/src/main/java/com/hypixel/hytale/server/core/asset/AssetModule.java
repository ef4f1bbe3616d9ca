
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/** Reads asset packs: NPC roles, items and UI documents. */
public class AssetModule {
    private static AssetModule instance = new AssetModule();
    public final Set<String> items = ConcurrentHashMap.newKeySet();
    /** UI documents by their path under Common/UI/Custom/; the base game's button is built in. */
    public final Map<String, String> documents = new ConcurrentHashMap<>(Map.of("Pages/BasicTextButton.ui", "TextButton { Text: \"\"; }"));

    public static AssetModule get() { return instance; }

    public static void reset() { instance = new AssetModule(); }

    public void registerPack(String name, Path dir, PluginManifest manifest, AssetPack.PackSource source) {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String path = dir.relativize(file).toString().replace('\\', '/');
                String id = file.getFileName().toString().replaceFirst("\\.json$", "");
                // This stub takes only the file name as the id of a role or item and never parses
                // the JSON, unlike the game, which reads each asset's contents.
                if (path.startsWith("Server/NPC/Roles/") && path.endsWith(".json")) NPCPlugin.get().addRole(id);
                else if (path.startsWith("Server/Item/Items/") && path.endsWith(".json")) items.add(id);
                else if (path.startsWith("Common/UI/Custom/")) documents.put(path.substring(17), Files.readString(file));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        HytaleServer.print("registered asset pack " + name + " from " + dir.toUri());
    }
}
