// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The player's open page; like the client, it refuses a page with a missing document or #Id. */
public class PageManager {
    private static final Pattern ID = Pattern.compile("#([A-Za-z_]\\w*)");
    private final PlayerRef player;
    private InteractiveCustomUIPage<?> page;
    private Map<String, EventData> bindings = Map.of();

    public PageManager(PlayerRef player) { this.player = player; }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        Set<String> ids = new HashSet<>();
        List<String> selectors = new ArrayList<>(events.bindings.keySet());
        List<String> lines = new ArrayList<>();
        for (String[] command : commands.commands) {
            String markup = command[0].equals("append") ? AssetModule.get().documents.get(command[2]) : command[2];
            if (markup == null) {
                print("error: no document " + command[2] + "; page not opened");
                return;
            }
            if (!command[0].equals("set")) ids.addAll(ids(markup));
            selectors.add(command[1]);
            lines.add(command[0].equals("set") ? command[1] + " = " + command[2] : String.join(" ", command).replaceAll(" +", " ").trim());
        }
        for (String selector : selectors) {
            for (String id : ids(selector)) {
                if (!ids.contains(id)) {
                    print("error: no element #" + id + " for " + selector + "; page not opened");
                    return;
                }
            }
        }
        this.page = page;
        this.bindings = events.bindings;
        lines.forEach(this::print);
        bindings.forEach((selector, data) -> print("bind " + selector + " " + data));
    }

    /** Activates a binding of the open page: its data goes through the page's codec to handleDataEvent. */
    public void click(Ref<EntityStore> ref, Store<EntityStore> store, String selector) {
        EventData data = bindings.get(selector);
        if (data == null) print("error: nothing bound to " + selector);
        else handle(page, ref, store, data);
    }

    private <T> void handle(InteractiveCustomUIPage<T> page, Ref<EntityStore> ref, Store<EntityStore> store, EventData data) {
        page.handleDataEvent(ref, store, page.codec.decode(data.values));
    }

    private static List<String> ids(String text) {
        List<String> ids = new ArrayList<>();
        for (Matcher m = ID.matcher(text); m.find(); ) ids.add(m.group(1));
        return ids;
    }

    private void print(String line) { HytaleServer.print("[" + player.getUsername() + " page] " + line); }
}
