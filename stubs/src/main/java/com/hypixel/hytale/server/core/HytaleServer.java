// Stand-in of the game server API, not the real game server (see README): its loader and its console.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import org.joml.Vector3d;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class HytaleServer {
    public static ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1);
    public static final Map<String, CommandBase> COMMANDS = new ConcurrentHashMap<>();
    public static final List<Consumer<Object>> LISTENERS = new CopyOnWriteArrayList<>();

    /** Runs in the current folder: loads mods/*.jar, then takes console lines until stop or end of input. */
    public static void main(String[] args) throws Exception {
        List<Path> jars;
        try (Stream<Path> files = Files.list(Files.createDirectories(Path.of("mods")))) {
            jars = files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        start(Path.of(""), jars);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) console(line);
        stop();
        System.exit(0);
    }

    /** Loads the plug-ins (jars or unpacked folders), calls setup() on each, then start(). */
    public static void start(Path folder, List<Path> plugins) throws Exception {
        Universe.reset();
        NPCPlugin.reset();
        AssetModule.reset();
        PermissionsModule.reset();
        Store.SYSTEMS.clear();
        COMMANDS.clear();
        LISTENERS.clear();
        PluginManager.PLUGINS.clear();
        SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1);
        Universe.get().getWorld("default");
        for (Path plugin : plugins) PluginManager.load(plugin, folder);
        PluginManager.setupAll();
        Store.SYSTEMS.add(new DamageModule.ApplyDamage());
        PluginManager.startAll();
        print("started with " + PluginManager.PLUGINS.size() + " plug-in(s)");
    }

    /** Calls shutdown() on each plug-in, then lets the world threads finish their queued tasks. */
    public static void stop() throws InterruptedException {
        PluginManager.shutdownAll();
        SCHEDULED_EXECUTOR.shutdownNow();
        SCHEDULED_EXECUTOR.awaitTermination(10, TimeUnit.SECONDS);
        for (World world : Universe.get().getWorlds().values()) world.drain();
        print("stopped");
    }

    public static void fire(Object event) { LISTENERS.forEach(listener -> listener.accept(event)); }

    public static void print(String line) { System.out.println(line); }

    public static String at(Vector3d p) { return String.format(Locale.ROOT, "%.2f %.2f %.2f", p.x, p.y, p.z); }

    /** One console line; these stand in for what players and NPCs do in the game. */
    public static void console(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> join(w[1], Universe.get().getWorld(w.length > 2 ? w[2] : "default"));
                case "leave" -> {
                    PlayerRef player = player(w[1]);
                    Ref<EntityStore> ref = player.getReference();
                    world(ref).executeAndWait(() -> {
                        fire(new PlayerDisconnectEvent(player));
                        Universe.get().players.remove(player.getUuid());
                        ref.store.removeEntity(ref, RemoveReason.REMOVE);
                    });
                }
                case "op" -> PermissionsModule.get().grant(uuid(w[1]), "*");
                case "give" -> give(player(w[1]).getReference(), w[2]);
                case "spawn" -> {
                    World world = Universe.get().getWorld(w.length > 5 ? w[5] : "default");
                    NPCPlugin.get().addRole(w[1]);
                    world.executeAndWait(() -> NPCPlugin.get().spawnEntity(world.getEntityStore().getStore(),
                            NPCPlugin.get().getIndex(w[1]), vector(w, 2), new Rotation3f(0, 0, 0), null, null));
                }
                case "move" -> move(entity(w[1]), vector(w, 2), w.length > 5 ? w[5] : null);
                case "hit" -> {
                    Ref<EntityStore> attacker = entity(w[1]);
                    Ref<EntityStore> target = entity(w[2]);
                    Damage damage = new Damage(new Damage.EntitySource(attacker), DamageCause.PHYSICAL, w.length > 3 ? Float.parseFloat(w[3]) : 10);
                    world(target).executeAndWait(() -> target.store.invoke(target, damage));
                }
                case "click" -> {
                    Ref<EntityStore> ref = player(w[1]).getReference();
                    String selector = line.trim().split("\\s+", 3)[2];
                    world(ref).executeAndWait(() -> ref.getComponent(Player.getComponentType()).getPageManager().click(ref, ref.store, selector));
                }
                case "ls" -> ls();
                case "wait" -> Thread.sleep(Long.parseLong(w[1]));
                default -> {
                    if (w.length > 1 && w[1].startsWith("/")) command(player(w[0]), w);
                    else if (!w[0].isEmpty()) print("error: unknown console line: " + line);
                }
            }
            // The tasks this line queued, and those they queued in turn, run before the next line.
            for (int i = 0; i < 2; i++) for (World world : Universe.get().getWorlds().values()) world.executeAndWait(() -> {});
        } catch (Exception e) {
            print("error: " + e);
        }
    }

    private static void join(String name, World world) throws Exception {
        if (Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE) != null) throw new IllegalArgumentException(name + " is online already");
        PlayerRef player = new PlayerRef(uuid(name), name);
        world.executeAndWait(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = store.addEntity(name);
            store.putComponent(ref, PlayerRef.getComponentType(), player);
            store.putComponent(ref, Player.getComponentType(), new Player(player));
            store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(player.getUuid()));
            store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(ref.toString(), new Vector3d(0, 64, 0), new Rotation3f(0, 0, 0)));
            store.putComponent(ref, EntityStatMap.getComponentType(), new EntityStatMap(new EntityStatValue(100, 100)));
            player.setReference(ref);
            Universe.get().players.put(player.getUuid(), player);
            print("join " + ref + " into " + world.getName());
            fire(new AddPlayerToWorldEvent(ref));
        });
    }

    private static void give(Ref<EntityStore> ref, String itemId) throws Exception {
        if (!AssetModule.get().items.contains(itemId)) throw new IllegalArgumentException("no asset pack defines the item " + itemId);
        world(ref).executeAndWait(() -> {
            Inventory inventory = ref.getComponent(Player.getComponentType()).getInventory();
            ItemStack held = inventory.getActiveHotbarItem();
            int quantity = held != null && held.getItemId().equals(itemId) ? held.getQuantity() + 1 : 1;
            inventory.getHotbar().setItemStackForSlot(inventory.getActiveHotbarSlot(), new ItemStack(itemId, quantity));
            print("give " + ref + " " + itemId + ", holds " + inventory.getActiveHotbarItem());
        });
    }

    private static void move(Ref<EntityStore> ref, Vector3d to, String worldName) throws Exception {
        World from = world(ref);
        World target = worldName == null ? from : Universe.get().getWorld(worldName);
        if (target == from) {
            from.executeAndWait(() -> ref.getComponent(TransformComponent.getComponentType()).setPosition(to));
            return;
        }
        AtomicReference<Ref<EntityStore>> moved = new AtomicReference<>();
        from.executeAndWait(() -> moved.set(ref.store.moveEntity(ref, target.getEntityStore().getStore())));
        target.executeAndWait(() -> {
            Ref<EntityStore> now = moved.get();
            print("move " + now + " from " + from.getName() + " to " + target.getName());
            now.getComponent(TransformComponent.getComponentType()).setPosition(to);
            PlayerRef player = now.getComponent(PlayerRef.getComponentType());
            if (player == null) return;
            player.setReference(now);
            fire(new AddPlayerToWorldEvent(now));
        });
    }

    private static void command(PlayerRef player, String[] w) {
        CommandBase root = COMMANDS.get(w[1].substring(1).toLowerCase());
        if (root == null) player.sendMessage(Message.raw("Unknown command " + w[1]));
        else root.dispatch(player, "/", Arrays.asList(w).subList(2, w.length));
    }

    private static void ls() {
        for (World world : Universe.get().getWorlds().values()) {
            for (Ref<EntityStore> ref : world.getEntityStore().getStore().entities) {
                StringBuilder s = new StringBuilder(ref.toString());
                NPCEntity npc = ref.getComponent(NPCEntity.getComponentType());
                if (npc != null && npc.getAppearance() != null) s.append(" (").append(npc.getAppearance()).append(')');
                s.append(" in ").append(world.getName());
                TransformComponent transform = ref.getComponent(TransformComponent.getComponentType());
                if (transform != null) s.append(" at ").append(at(transform.getPosition()));
                EntityStatMap stats = ref.getComponent(EntityStatMap.getComponentType());
                EntityStatValue health = stats == null ? null : stats.get(EntityStatType.getAssetMap().getIndex("Health"));
                if (health != null) s.append(" health ").append(health.get()).append('/').append(health.getMax());
                Player player = ref.getComponent(Player.getComponentType());
                if (player != null && player.getInventory().getActiveHotbarItem() != null) s.append(" holds ").append(player.getInventory().getActiveHotbarItem());
                MarkedEntitySupport marked = ref.getComponent(MarkedEntitySupport.getComponentType());
                if (marked != null && marked.getMarkedEntityRef("LockedTarget") != null) s.append(" target ").append(marked.getMarkedEntityRef("LockedTarget"));
                print(s.toString());
            }
        }
    }

    /**
     * Here a player's UUID is a name-based (version 3) UUID made from the UTF-8 bytes of the name,
     * so the same name always gets the same UUID; in the game, a player's UUID comes from their
     * account.
     */
    private static UUID uuid(String playerName) { return UUID.nameUUIDFromBytes(playerName.getBytes(StandardCharsets.UTF_8)); }

    private static PlayerRef player(String name) {
        PlayerRef player = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** A player by name, or any entity by its id. */
    private static Ref<EntityStore> entity(String who) {
        if (!who.replace("#", "").matches("\\d+")) return player(who).getReference();
        int id = Integer.parseInt(who.replace("#", ""));
        for (World world : Universe.get().getWorlds().values()) {
            for (Ref<EntityStore> ref : world.getEntityStore().getStore().entities) if (ref.id == id) return ref;
        }
        throw new IllegalArgumentException("no entity #" + id);
    }

    private static World world(Ref<EntityStore> ref) { return ref.store.getExternalData().getWorld(); }

    private static Vector3d vector(String[] w, int from) {
        return new Vector3d(Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }
}
