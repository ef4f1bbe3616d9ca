/*
 * Runs a server plugin that turns wild NPCs into companions: a player hits a recognised NPC while
 * holding the configured item, and the NPC is swapped for a companion NPC that follows and fights
 * for them. `setup` loads the config, maps wild roles to companion types, registers four damage
 * systems, the `/gc` command tree and the join and disconnect handlers. `start` schedules an
 * autosave and a follow tick. Each player's roster is cached in `playerDataCache` and saved as
 * JSON. `entityToOwner` and `entityToCompanionId` link spawned NPC UUIDs to owners and companion
 * ids. The damage systems write combat deadlines into `combatUntil` and set locked targets. The
 * follow tick reads these to teleport, attack, detect deaths and respawn. Entity work is posted to
 * `World.execute`.
 */
package de.fenmenex.companion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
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
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The host calls `setup`, then `start`, then `shutdown`. Handlers, systems, commands and UI pages
 * all share this instance's maps and config.
 */
public class FenmenexCompanion extends JavaPlugin {

    /**
     * Gson fills this object from `config.json`. `loadConfig` clamps a few fields after reading.
     * Fields ending in `Ms` are milliseconds and fields ending in `Seconds` are seconds; the code
     * converts them with `* 1000L` or `TimeUnit` where they are used.
     */
    private static class CompanionConfig {
        String _info = "FenmenexCompanion - Companion NPC System";
        int maxCompanionsPerPlayer = 10;
        int maxActiveCompanions = 3;
        /**
         * `handleCompanionDeath` sets the cooldown end to now plus this times 1000, so 600 gives a
         * 600000 ms (ten minute) lockout.
         */
        int deathCooldownSeconds = 600;
        /**
         * Compared against the horizontal owner–NPC distance in the follow tick. `loadConfig`
         * raises any value below 10 to 10.
         */
        int followTeleportDistance = 50;
        /**
         * Period of `processFollowTick`. The ghost sweep runs every 15th tick, so 2000 ms gives a
         * sweep about every 30 s.
         */
        int followCheckIntervalMs = 2000;
        /**
         * Used as both the initial delay and the period of `saveAll`, so the first save happens
         * one full interval after `start`.
         */
        int autoSaveIntervalSeconds = 300;
        int recruitRange = 6;
        /**
         * Every damage system sets a companion's combat end to now plus this times 1000. With 10,
         * a hit at time t keeps the companion in combat until t + 10000 ms.
         */
        int combatTimeoutSeconds = 10;
        /**
         * Copied into `totalSlots` only when a new `PlayerData` record is created. Existing
         * records keep their saved slot count.
         */
        int defaultSlots = 5;
        /**
         * The follow tick's strike applies this value as PHYSICAL damage to the locked target.
         */
        float companionAttackDamage = 15f;
        /**
         * Maximum horizontal distance between companion and locked target for a strike to land.
         */
        float companionAttackRange = 3.0f;
        /**
         * At most one strike can happen per follow tick, so the real spacing is the larger of this
         * and the tick period. With 1500 and a 2000 ms tick, strikes come every 2000 ms.
         */
        int companionAttackIntervalMs = 1500;
        /**
         * Matched exactly against the item id in the attacker's active hotbar slot by
         * `CompanionRecruitSystem`.
         */
        String recruitItem = "Weapon_Sword_Fenmenex";
        /**
         * Read only by `ensureSwordPack`, which either deletes or writes the sword asset pack
         * depending on it.
         */
        boolean swordCraftable = true;
        /**
         * When true, a successful recruit removes one item from the active hotbar slot.
         */
        boolean swordConsumeOnUse = false;
        /**
         * Keyed by companion type name, such as "Trork". The LinkedHashMap keeps the defaults in
         * insertion order. `buildWildRoleMap` inverts this map into `wildRoleToType`.
         */
        Map<String, CompanionTypeConfig> companionTypes = new LinkedHashMap<>();
    }

    /**
     * `role` is the NPC role spawned for a companion of this type. `canFight` gates the defend and
     * offense systems. `maxHealth` is written into the spawned NPC's health stat. `wildRoles`
     * lists the NPC roles that can be recruited into this type.
     */
    private static class CompanionTypeConfig {
        String role;
        boolean canFight = true;
        int maxHealth = 200;
        List<String> wildRoles = new ArrayList<>();
    }

    /**
     * One recruited companion. `id` is a random UUID string used as the key in `combatUntil` and
     * `lastAttackTime`. The three transient fields are skipped by Gson. After a load, `entityUuid`
     * is therefore null, and any companion saved as active gets respawned by the join handler or
     * the follow tick.
     */
    private static class CompanionData {
        String id;
        String name;
        String type;
        String appearance; // Actual NPC role look (e.g. Trork_Hunter) applied to the companion
        /**
         * True means the companion should be in the world. It can be true while `entityUuid` is
         * null, for example between a despawn and the next respawn.
         */
        boolean isActive;
        /**
         * Epoch milliseconds. Zero means the companion has never died or the cooldown was cleared
         * by a transfer.
         */
        long deathCooldownUntil;
        long recruitedAt;
        transient UUID entityUuid;
        transient String worldName;
        transient long spawnPendingUntil; // ms timestamp; block re-spawn attempts until then
    }

    /**
     * One player's roster, saved as `data/<uuid>.json`. The CopyOnWriteArrayList lets the follow
     * tick, damage systems and UI iterate while commands add or remove entries; each loop sees the
     * list as it was when the loop started.
     */
    private static class PlayerData {
        String playerUuid;
        String playerName;
        int totalSlots;
        CopyOnWriteArrayList<CompanionData> companions = new CopyOnWriteArrayList<>();
    }

    /**
     * Replaced as a whole by `loadConfig`. Everything else reads the current object.
     */
    private CompanionConfig config = new CompanionConfig();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Filled lazily by `loadPlayerData`. In this class, entries are cleared only at shutdown and
     * stay after a disconnect. The follow tick and autosave still visit them; the follow tick
     * skips owners who are offline.
     */
    private final ConcurrentHashMap<UUID, PlayerData> playerDataCache = new ConcurrentHashMap<>();
    /**
     * Maps a spawned companion NPC's UUID to its owner's UUID. `CompanionOffenseSystem` uses it to
     * keep an owner's companions from targeting each other.
     */
    private final ConcurrentHashMap<UUID, UUID> entityToOwner = new ConcurrentHashMap<>();
    /**
     * Maps a spawned companion NPC's UUID to `CompanionData.id`. This is the set of tracked
     * companion NPCs. The self-defense system and the ghost sweep both use membership here to tell
     * companions from other NPCs.
     */
    private final ConcurrentHashMap<UUID, String> entityToCompanionId = new ConcurrentHashMap<>();
    /**
     * Companion id to the epoch millisecond until which it counts as in combat. The follow tick
     * treats a companion as in combat while now is at or before this value.
     */
    private final ConcurrentHashMap<String, Long> combatUntil = new ConcurrentHashMap<>();
    /**
     * Companion id to the epoch millisecond of its last strike, used to space strikes by
     * `companionAttackIntervalMs`.
     */
    private final ConcurrentHashMap<String, Long> lastAttackTime = new ConcurrentHashMap<>();
    /**
     * Wild NPC role to companion type. A plain HashMap, because it is rebuilt only during `setup`
     * and only read afterwards.
     */
    private final Map<String, String> wildRoleToType = new HashMap<>();
    private ScheduledFuture<?> saveTask;
    private ScheduledFuture<?> followTask;
    /**
     * -1 means the `Health` stat index was not resolved. Health capping and death detection are
     * then skipped.
     */
    private int healthStatIndex = -1;
    /**
     * -1 means the impact sound was not resolved. Strikes then carry no sound metadata and send no
     * sound packet.
     */
    private int impactSoundIndex = -1;

    public FenmenexCompanion(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * The order matters. `buildWildRoleMap` reads `config.companionTypes`, and `ensureSwordPack`
     * reads `config.swordCraftable`, so both must run after `loadConfig`. The join handler is
     * registered globally, so it fires for every world a player is added to, not only on first
     * login.
     */
    @Override
    protected void setup() {
        loadConfig();
        buildWildRoleMap();
        ensureSwordPack();

        getEntityStoreRegistry().registerSystem(new CompanionRecruitSystem());
        getEntityStoreRegistry().registerSystem(new CompanionDefendSystem());
        getEntityStoreRegistry().registerSystem(new CompanionSelfDefenseSystem());
        getEntityStoreRegistry().registerSystem(new CompanionOffenseSystem());

        getCommandRegistry().registerCommand(new GcCommand(this));

        getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
    }

    /**
     * Asset indices are looked up here; failures are swallowed and leave -1. Each scheduled body
     * catches everything because a periodic task that throws is not run again by a
     * `ScheduledExecutorService`.
     */
    @Override
    protected void start() {
        try { healthStatIndex = EntityStatType.getAssetMap().getIndex("Health"); } catch (Exception ignored) {}
        try { impactSoundIndex = SoundEvent.getAssetMap().getIndex("SFX_Unarmed_Impact"); } catch (Exception ignored) {}
        saveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> { try { saveAll(); } catch (Exception ignored) {} },
                config.autoSaveIntervalSeconds, config.autoSaveIntervalSeconds, TimeUnit.SECONDS);
        followTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> { try { processFollowTick(); } catch (Exception ignored) {} },
                config.followCheckIntervalMs, config.followCheckIntervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * The tasks are cancelled without interrupting a run in progress. Each spawned companion is
     * then despawned and marked active again, so the saved file still lists it as active and the
     * next session's join spawns it.
     */
    @Override
    protected void shutdown() {
        if (saveTask != null) saveTask.cancel(false);
        if (followTask != null) followTask.cancel(false);
        for (PlayerData pd : playerDataCache.values()) {
            for (CompanionData cd : pd.companions) {
                if (cd.isActive && cd.entityUuid != null) {
                    despawnCompanionEntity(cd);
                    cd.isActive = true;
                }
            }
        }
        // Saving must come before the maps are cleared, because `saveAll` walks `playerDataCache`
        // and would find nothing afterwards.
        saveAll();
        playerDataCache.clear();
        entityToOwner.clear();
        entityToCompanionId.clear();
        combatUntil.clear();
    }

    /**
     * Reads `config.json` from the data directory. If the file is missing, the built-in companion
     * types are added and the full default config is written out. A file that exists but has no
     * `companionTypes` gets an empty map and no defaults, so no NPC can be recruited.
     */
    private void loadConfig() {
        Path dataFolder = getDataDirectory();
        Path configPath = dataFolder.resolve("config.json");
        try {
            if (Files.exists(configPath)) {
                // Reads with the platform default charset, the same one used when the file is
                // written below.
                String json = new String(Files.readAllBytes(configPath));
                config = gson.fromJson(json, CompanionConfig.class);
                if (config.companionTypes == null) config.companionTypes = new LinkedHashMap<>();
            } else {
                initDefaultCompanionTypes();
                Files.createDirectories(dataFolder);
                // Written after `initDefaultCompanionTypes`, so the created file contains every
                // default type for the admin to edit.
                Files.write(configPath, gson.toJson(config).getBytes());
            }
        } catch (IOException ignored) {
            // If reading or writing fails with an `IOException`, the defaults are added to
            // whatever config object is current.
            initDefaultCompanionTypes();
        }
        // Lower bounds applied to every loaded config. For example, `maxActiveCompanions` 0
        // becomes 1 and `followTeleportDistance` 5 becomes 10. The other fields are used as read.
        if (config.maxActiveCompanions < 1) config.maxActiveCompanions = 1;
        if (config.maxCompanionsPerPlayer < 1) config.maxCompanionsPerPlayer = 1;
        if (config.deathCooldownSeconds < 0) config.deathCooldownSeconds = 0;
        if (config.followTeleportDistance < 10) config.followTeleportDistance = 10;
        if (config.defaultSlots < 1) config.defaultSlots = 1;
    }

    /**
     * Each default type's spawn role is "FenmenexCompanion_" plus the type key.
     * `sweepGhostCompanions` relies on that prefix to find companion NPCs. `Arrays.asList` gives
     * fixed-size lists, which are only read afterwards.
     */
    private void initDefaultCompanionTypes() {
        CompanionTypeConfig t;

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Trork";
        t.canFight = true; t.maxHealth = 200;
        t.wildRoles = Arrays.asList("Trork_Hunter","Trork_Warrior","Trork_Brawler","Trork_Guard","Trork_Mauler","Trork_Sentry","Trork_Chieftain","Trork_Doctor_Witch","Trork_Shaman","Trork_Unarmed");
        config.companionTypes.put("Trork", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Outlander";
        t.canFight = true; t.maxHealth = 200;
        t.wildRoles = Arrays.asList("Outlander_Hunter","Outlander_Berserker","Outlander_Brute","Outlander_Marauder","Outlander_Peon","Outlander_Stalker","Outlander_Cultist","Outlander_Priest","Outlander_Sorcerer");
        config.companionTypes.put("Outlander", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Kweebec";
        t.canFight = true; t.maxHealth = 150;
        t.wildRoles = Arrays.asList("Kweebec_Razorleaf","Kweebec_Elder","Kweebec_Rootling","Kweebec_Sapling","Kweebec_Sapling_Orange","Kweebec_Sapling_Pink","Kweebec_Seedling","Kweebec_Sproutling","Kweebec_Merchant");
        config.companionTypes.put("Kweebec", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Goblin";
        t.canFight = true; t.maxHealth = 120;
        t.wildRoles = Arrays.asList("Goblin_Scrapper","Goblin_Miner","Goblin_Thief","Goblin_Lobber","Goblin_Duke");
        config.companionTypes.put("Goblin", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Feran";
        t.canFight = true; t.maxHealth = 180;
        t.wildRoles = Arrays.asList("Feran_Burrower","Feran_Civilian","Feran_Cub","Feran_Longtooth","Feran_Sharptooth","Feran_Windwalker");
        config.companionTypes.put("Feran", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Skeleton";
        t.canFight = true; t.maxHealth = 150;
        // The Risen roles are grouped under Skeleton. A role only needs to be listed here to be
        // recruitable as this type, whatever its name prefix.
        t.wildRoles = Arrays.asList("Skeleton_Archer","Skeleton_Archmage","Skeleton_Fighter","Skeleton_Knight","Skeleton_Mage","Skeleton_Ranger","Skeleton_Scout","Skeleton_Soldier","Skeleton_Burnt_Alchemist","Skeleton_Burnt_Archer","Skeleton_Burnt_Gunner","Skeleton_Burnt_Knight","Skeleton_Burnt_Lancer","Skeleton_Burnt_Praetorian","Skeleton_Burnt_Soldier","Skeleton_Burnt_Wizard","Skeleton_Frost_Archer","Skeleton_Frost_Archmage","Skeleton_Frost_Fighter","Skeleton_Frost_Knight","Skeleton_Frost_Mage","Skeleton_Frost_Ranger","Skeleton_Frost_Scout","Skeleton_Frost_Soldier","Skeleton_Sand_Archer","Skeleton_Sand_Archmage","Skeleton_Sand_Assassin","Skeleton_Sand_Guard","Skeleton_Sand_Mage","Skeleton_Sand_Ranger","Skeleton_Sand_Scout","Skeleton_Sand_Soldier","Skeleton_Pirate_Captain","Skeleton_Pirate_Gunner","Skeleton_Pirate_Striker","Skeleton_Incandescent_Fighter","Skeleton_Incandescent_Footman","Skeleton_Incandescent_Mage","Risen_Gunner","Risen_Knight");
        config.companionTypes.put("Skeleton", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Zombie";
        t.canFight = true; t.maxHealth = 180;
        t.wildRoles = Arrays.asList("Zombie","Zombie_Burnt","Zombie_Frost","Zombie_Sand","Zombie_Aberrant","Zombie_Aberrant_Big","Zombie_Aberrant_Small");
        config.companionTypes.put("Zombie", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Ghoul";
        t.canFight = true; t.maxHealth = 200;
        t.wildRoles = Arrays.asList("Ghoul");
        config.companionTypes.put("Ghoul", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_ShadowKnight";
        t.canFight = true; t.maxHealth = 300;
        t.wildRoles = Arrays.asList("Shadow_Knight");
        config.companionTypes.put("ShadowKnight", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Wraith";
        t.canFight = true; t.maxHealth = 180;
        t.wildRoles = Arrays.asList("Wraith","Wraith_Lantern");
        config.companionTypes.put("Wraith", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Werewolf";
        t.canFight = true; t.maxHealth = 250;
        t.wildRoles = Arrays.asList("Werewolf");
        config.companionTypes.put("Werewolf", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Scarak";
        t.canFight = true; t.maxHealth = 160;
        t.wildRoles = Arrays.asList("Scarak_Broodmother","Scarak_Defender","Scarak_Fighter","Scarak_Fighter_Royal_Guard","Scarak_Louse","Scarak_Seeker");
        config.companionTypes.put("Scarak", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Hedera";
        t.canFight = true; t.maxHealth = 200;
        t.wildRoles = Arrays.asList("Hedera");
        config.companionTypes.put("Hedera", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Tuluk";
        t.canFight = true; t.maxHealth = 180;
        t.wildRoles = Arrays.asList("Tuluk_Fisherman");
        config.companionTypes.put("Tuluk", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Klops";
        t.canFight = true; t.maxHealth = 200;
        t.wildRoles = Arrays.asList("Klops_Gentleman","Klops_Merchant","Klops_Miner");
        config.companionTypes.put("Klops", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Bramblekin";
        t.canFight = true; t.maxHealth = 160;
        t.wildRoles = Arrays.asList("Bramblekin","Bramblekin_Shaman");
        config.companionTypes.put("Bramblekin", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Golem";
        t.canFight = true; t.maxHealth = 500;
        t.wildRoles = Arrays.asList("Golem_Crystal_Earth","Golem_Crystal_Flame","Golem_Crystal_Frost","Golem_Crystal_Sand","Golem_Crystal_Thunder","Golem_Firesteel","Golem_Guardian_Void");
        config.companionTypes.put("Golem", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Dragon";
        t.canFight = true; t.maxHealth = 600;
        t.wildRoles = Arrays.asList("Dragon_Fire","Dragon_Frost");
        config.companionTypes.put("Dragon", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Spirit";
        t.canFight = true; t.maxHealth = 150;
        t.wildRoles = Arrays.asList("Spirit_Ember","Spirit_Frost","Spirit_Root","Spirit_Thunder");
        config.companionTypes.put("Spirit", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Yeti";
        t.canFight = true; t.maxHealth = 400;
        t.wildRoles = Arrays.asList("Yeti");
        config.companionTypes.put("Yeti", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Emberwulf";
        t.canFight = true; t.maxHealth = 250;
        t.wildRoles = Arrays.asList("Emberwulf");
        config.companionTypes.put("Emberwulf", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_FenStalker";
        t.canFight = true; t.maxHealth = 200;
        t.wildRoles = Arrays.asList("Fen_Stalker");
        config.companionTypes.put("FenStalker", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Hound";
        t.canFight = true; t.maxHealth = 180;
        t.wildRoles = Arrays.asList("Hound_Bleached");
        config.companionTypes.put("Hound", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Raptor";
        t.canFight = true; t.maxHealth = 220;
        // `Rex_Cave` is listed under Raptor, so recruiting one yields a Raptor companion that
        // keeps the Rex look through `appearance`.
        t.wildRoles = Arrays.asList("Raptor_Cave","Rex_Cave");
        config.companionTypes.put("Raptor", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Sabertooth";
        t.canFight = true; t.maxHealth = 250;
        t.wildRoles = Arrays.asList("Tiger_Sabertooth");
        config.companionTypes.put("Sabertooth", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Wolf";
        t.canFight = true; t.maxHealth = 180;
        // These wolf roles contain other races' names. `findTypeForRole` tries the exact role
        // first, so "Wolf_Trork_Hunter" resolves to Wolf and not to Trork.
        t.wildRoles = Arrays.asList("Wolf_Black","Wolf_White","Wolf_Outlander_Priest","Wolf_Outlander_Sorcerer","Wolf_Trork_Hunter","Wolf_Trork_Shaman");
        config.companionTypes.put("Wolf", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Bear";
        t.canFight = true; t.maxHealth = 350;
        t.wildRoles = Arrays.asList("Bear_Grizzly","Bear_Polar");
        config.companionTypes.put("Bear", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Spider";
        t.canFight = true; t.maxHealth = 150;
        t.wildRoles = Arrays.asList("Spider","Spider_Cave");
        config.companionTypes.put("Spider", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Scorpion";
        t.canFight = true; t.maxHealth = 180;
        t.wildRoles = Arrays.asList("Scorpion");
        config.companionTypes.put("Scorpion", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Hyena";
        t.canFight = true; t.maxHealth = 160;
        t.wildRoles = Arrays.asList("Hyena");
        config.companionTypes.put("Hyena", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Crocodile";
        t.canFight = true; t.maxHealth = 250;
        t.wildRoles = Arrays.asList("Crocodile");
        config.companionTypes.put("Crocodile", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Snapjaw";
        t.canFight = true; t.maxHealth = 200;
        t.wildRoles = Arrays.asList("Snapjaw","Snapdragon");
        config.companionTypes.put("Snapjaw", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Void";
        t.canFight = true; t.maxHealth = 200;
        t.wildRoles = Arrays.asList("Eye_Void","Crawler_Void","Void_Spawn","Void_Spectre","Larva_Void");
        config.companionTypes.put("Void", t);

        t = new CompanionTypeConfig(); t.role = "FenmenexCompanion_Mosshorn";
        t.canFight = true; t.maxHealth = 300;
        t.wildRoles = Arrays.asList("Mosshorn","Mosshorn_Plain");
        config.companionTypes.put("Mosshorn", t);
    }

    /**
     * Inverts `companionTypes`. If one wild role appears under two types, the type visited later
     * in the LinkedHashMap order wins.
     */
    private void buildWildRoleMap() {
        wildRoleToType.clear();
        for (Map.Entry<String, CompanionTypeConfig> entry : config.companionTypes.entrySet()) {
            for (String wildRole : entry.getValue().wildRoles) {
                wildRoleToType.put(wildRole, entry.getKey());
            }
        }
    }

    /**
     * Resolves a wild role in up to three steps. First an exact match; then any listed role
     * followed by "_" as a prefix, so "Kweebec_Sapling_Blue" matches "Kweebec_Sapling" and gives
     * Kweebec. Then a leading "Dungeon_" (8 chars) or "Temple_" (7 chars) is stripped and the
     * lookup repeats, so "Dungeon_Trork_Warrior" becomes "Trork_Warrior" and gives Trork. Several
     * prefixes can be stripped in turn. `null` means the role is not recruitable.
     */
    @Nullable
    private String findTypeForRole(String roleName) {
        String type = wildRoleToType.get(roleName);
        if (type != null) return type;
        for (Map.Entry<String, String> entry : wildRoleToType.entrySet()) {
            if (roleName.startsWith(entry.getKey() + "_")) {
                return entry.getValue();
            }
        }
        if (roleName.startsWith("Dungeon_")) return findTypeForRole(roleName.substring(8));
        if (roleName.startsWith("Temple_")) return findTypeForRole(roleName.substring(7));
        return null;
    }

    /**
     * Works on "mods/FenmenexCompanionSword", resolved against the server's working directory.
     * When `swordCraftable` is true, the directory is deleted and the method returns. Otherwise a
     * manifest and a sword item definition are written and registered as an asset pack. Every
     * failure is swallowed.
     */
    private void ensureSwordPack() {
        if (config.swordCraftable) {
            try {
                Path packDir = Paths.get("mods/FenmenexCompanionSword");
                if (Files.exists(packDir)) {
                    // Reverse path order puts children before their parent directories.
                    // `Files.delete` refuses to remove a directory that is not empty.
                    Files.walk(packDir).sorted(Comparator.reverseOrder())
                            .forEach(p -> { try { Files.delete(p); } catch (Exception ignored) {} });
                }
            } catch (Exception ignored) {}
            return;
        }
        try {
            // Writes are repeated on every setup, so the files are overwritten with the same
            // content each start.
            Path packDir = Paths.get("mods/FenmenexCompanionSword");
            Files.createDirectories(packDir);
            Files.writeString(packDir.resolve("manifest.json"),
                "{\"Group\":\"Fenmenex\",\"Name\":\"FenmenexCompanionSword\",\"Version\":\"1.0.0\"}");
            Path swordDir = packDir.resolve("Server/Item/Items/Weapon/Sword");
            Files.createDirectories(swordDir);
            Files.writeString(swordDir.resolve("Weapon_Sword_Fenmenex.json"),
                "{\n" +
                "  \"Parent\": \"Template_Weapon_Sword\",\n" +
                "  \"TranslationProperties\": { \"Name\": \"Fenmenex Sword\" },\n" +
                "  \"Model\": \"Items/Weapons/Sword/Runic.blockymodel\",\n" +
                "  \"Texture\": \"Items/Weapons/Sword/Fenmenex_Texture.png\",\n" +
                "  \"Icon\": \"Icons/ItemsGenerated/Weapon_Sword_Fenmenex.png\",\n" +
                "  \"Quality\": \"Rare\",\n" +
                "  \"ItemLevel\": 40\n" +
                "}");
            // Registered with this plugin's manifest under the pack id
            // "Fenmenex:FenmenexCompanionSword" as a mods-sourced pack.
            AssetModule.get().registerPack("Fenmenex:FenmenexCompanionSword", packDir, getManifest(), AssetPack.PackSource.MODS);
        } catch (Exception ignored) {}
    }

    /**
     * Creates the `data` folder on every call. A failure is ignored here and shows up later as a
     * swallowed write error in `savePlayerData`.
     */
    private Path getPlayerFile(UUID uuid) {
        Path dataDir = getDataDirectory().resolve("data");
        try { Files.createDirectories(dataDir); } catch (IOException ignored) {}
        return dataDir.resolve(uuid.toString() + ".json");
    }

    /**
     * The cache is checked first, so a file is read at most once per player while the cache holds
     * its record. An empty file parses to `null` in Gson, so the `data.companions` access throws.
     * That file is then moved aside like any other unreadable one.
     */
    private PlayerData loadPlayerData(UUID uuid) {
        PlayerData cached = playerDataCache.get(uuid);
        if (cached != null) return cached;
        Path file = getPlayerFile(uuid);
        if (Files.exists(file)) {
            try {
                String json = new String(Files.readAllBytes(file));
                PlayerData data = gson.fromJson(json, PlayerData.class);
                // A file saved without a `companions` key would otherwise leave the list null for
                // every later loop.
                if (data.companions == null) data.companions = new CopyOnWriteArrayList<>();
                playerDataCache.put(uuid, data);
                return data;
            } catch (Exception e) {
                // The unreadable file is moved aside, so the next save does not write the new
                // default record below over the companions it holds.
                try { Files.move(file, file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis() + ".broken")); } catch (IOException ignored) {}
            }
        }
        // Reached when there is no file or the file failed to parse. The new default record is
        // cached.
        PlayerData data = new PlayerData();
        // The UUID is stored as a string, and `playerName` stays null until the join handler sets
        // it.
        data.playerUuid = uuid.toString();
        data.totalSlots = config.defaultSlots;
        data.companions = new CopyOnWriteArrayList<>();
        playerDataCache.put(uuid, data);
        return data;
    }

    /**
     * Serialises the cached record to a `.tmp` sibling, then moves it over the real file, so the
     * real file is never left half-written. `synchronized` on the plugin keeps the autosave thread
     * and command or event threads from writing the same `.tmp` file at once. A player with no
     * cached record is skipped.
     */
    private synchronized void savePlayerData(UUID uuid) {
        PlayerData data = playerDataCache.get(uuid);
        if (data == null) return;
        try {
            Path file = getPlayerFile(uuid);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, gson.toJson(data).getBytes());
            try {
                // The atomic replace is tried first. File systems that cannot do it fall back to a
                // plain replace.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Iterates a weakly consistent view of the cache keys. Players added during the loop may or
     * may not be saved this round.
     */
    private void saveAll() {
        for (UUID uuid : playerDataCache.keySet()) savePlayerData(uuid);
    }

    /**
     * Case-insensitive match on the companion name, returning the first hit in list order.
     * "trork_1" finds "Trork_1".
     */
    @Nullable
    private CompanionData findCompanion(PlayerData pd, String name) {
        for (CompanionData cd : pd.companions) {
            if (cd.name.equalsIgnoreCase(name)) return cd;
        }
        return null;
    }

    /**
     * Counts every companion flagged active, including ones waiting to be respawned. The
     * max-active checks count those too.
     */
    private long countActive(PlayerData pd) {
        return pd.companions.stream().filter(c -> c.isActive).count();
    }

    /**
     * Zero means no cooldown. Otherwise the companion is locked until the stored epoch millisecond
     * passes.
     */
    private boolean isOnCooldown(CompanionData cd) {
        return cd.deathCooldownUntil > 0 && System.currentTimeMillis() < cd.deathCooldownUntil;
    }

    /**
     * Whole seconds, truncated. 1999 ms left gives 1, and a past deadline gives 0.
     */
    private long cooldownRemaining(CompanionData cd) {
        long rem = cd.deathCooldownUntil - System.currentTimeMillis();
        return rem > 0 ? rem / 1000 : 0;
    }

    /**
     * Formats seconds as minutes and zero-padded seconds: 125 gives "2:05" and 600 gives "10:00".
     */
    private static String formatCooldown(long seconds) {
        long mins = seconds / 60;
        long secs = seconds % 60;
        return mins + ":" + (secs < 10 ? "0" : "") + secs;
    }

    /**
     * Only double quotes are escaped, so a"b becomes a\"b. Other characters pass through
     * unchanged.
     */
    private static String escapeUI(String s) {
        return s.replace("\"", "\\\"");
    }

    // --- NPC Spawning & Defend Mode ---

    private void spawnCompanionNpc(CompanionData cd, UUID ownerId,
                                    Ref<EntityStore> playerRef, World world, Store<EntityStore> store) {
        // Active before the queued spawn runs, with the 5 s debounce a recruit sets, so a second
        // call meanwhile is refused and the follow tick spawns no copy.
        cd.isActive = true;
        cd.spawnPendingUntil = System.currentTimeMillis() + 5000L;
        // Each early return below leaves the companion active, with no entity and with the 5 s
        // pending mark. The follow tick retries it once that mark has passed and the owner is
        // online.
        CompanionTypeConfig typeConfig = config.companionTypes.get(cd.type);
        if (typeConfig == null) return;

        NPCPlugin npcPlugin = NPCPlugin.get();
        // A negative index means the configured companion role is not a registered NPC role.
        int roleIndex = npcPlugin.getIndex(typeConfig.role);
        if (roleIndex < 0) return;

        // Spawn near the player at a fixed per-companion angle so several
        // companions don't appear on the same spot
        TransformComponent ownerTc = store.getComponent(playerRef, TransformComponent.getComponentType());
        if (ownerTc == null) return;
        Vector3d ownerPos = ownerTc.getPosition();
        float ownerYaw = ownerTc.getRotation().yaw();
        // The companion id's hash is masked to non-negative before `% 360`, so the angle is 0–359
        // degrees and stays the same for that companion. A hash of 1000 gives 280°, which is an
        // offset of about (+0.43, −2.46) at distance 2.5.
        double angle = Math.toRadians((cd.id.hashCode() & 0x7fffffff) % 360);
        double dist = 2.5;
        Vector3d spawnPos = new Vector3d(
                ownerPos.x() + Math.cos(angle) * dist,
                ownerPos.y(),
                ownerPos.z() + Math.sin(angle) * dist);
        // The companion faces the owner's yaw, with pitch and roll zero.
        Rotation3f spawnRot = new Rotation3f(0f, ownerYaw, 0f);

        // Spawn on the world thread; after spawn, lock the target to the owner
        world.execute(() -> {
            try {
                Pair<Ref<EntityStore>, NPCEntity> result = npcPlugin.spawnEntity(
                        store, roleIndex, spawnPos, spawnRot, null, null);
                // With no spawned entity, the companion stays active and unlinked, so the follow
                // tick retries later.
                if (result == null) return;

                Ref<EntityStore> npcRef = result.first();
                NPCEntity npc = result.second();

                // Mark as non-serialized so the entity is not saved with the world
                try { store.putComponent(npcRef, EntityStore.REGISTRY.getNonSerializedComponentType(), NonSerialized.get()); } catch (Exception ignored) {}

                UUIDComponent uuidComp = store.getComponent(npcRef, UUIDComponent.getComponentType());
                if (uuidComp != null) {
                    cd.entityUuid = uuidComp.getUuid();
                    // `worldName` records where the entity was spawned. The follow tick finds the
                    // entity by scanning worlds, not by this name.
                    cd.worldName = world.getName();
                    // The two lookup maps are set only when the spawned entity has a UUID
                    // component (isActive is set at the top already). Otherwise the companion
                    // stays untracked, and the ghost sweep later removes the NPC.
                    cd.isActive = true;
                    entityToOwner.put(cd.entityUuid, ownerId);
                    entityToCompanionId.put(cd.entityUuid, cd.id);

                    // Point the companion's locked target at the owner
                    setLockedTarget(npcRef, store, playerRef);
                    // Set it once more after a short delay
                    final UUID npcUuid = cd.entityUuid;
                    // Half a second later, both entities are looked up again by UUID on the world
                    // thread, because refs captured now may no longer be valid. The lock is
                    // reapplied only if both still exist.
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        world.execute(() -> {
                            try {
                                Ref<EntityStore> companionRef = world.getEntityRef(npcUuid);
                                Ref<EntityStore> pRef = world.getEntityRef(ownerId);
                                if (companionRef != null && companionRef.isValid() && pRef != null && pRef.isValid()) {
                                    setLockedTargetByRef(companionRef, store, pRef);
                                }
                            } catch (Exception ignored) {}
                        });
                    }, 500L, TimeUnit.MILLISECONDS);

                    // Apply the configured max health (set via reflection)
                    if (healthStatIndex >= 0 && typeConfig.maxHealth > 0) {
                        try {
                            EntityStatMap statMap = store.getComponent(npcRef, EntityStatMap.getComponentType());
                            if (statMap != null) {
                                EntityStatValue hp = statMap.get(healthStatIndex);
                                if (hp != null) {
                                    float hpMax = typeConfig.maxHealth;
                                    // The private fields `value` and `max` are written directly,
                                    // max first, then current value. With `maxHealth` 200, both
                                    // become 200.0. If either field is missing, the exception is
                                    // swallowed and the NPC keeps its role's health.
                                    Field fValue = EntityStatValue.class.getDeclaredField("value");
                                    fValue.setAccessible(true);
                                    Field fMax = EntityStatValue.class.getDeclaredField("max");
                                    fMax.setAccessible(true);
                                    fMax.setFloat(hp, hpMax);
                                    fValue.setFloat(hp, hpMax);
                                }
                            }
                        } catch (Exception ignored) {}
                    }

                    // Apply the look of the recruited NPC
                    if (cd.appearance != null && !cd.appearance.isEmpty()) {
                        // `appearance` holds the wild role name saved at recruit time, so a Trork
                        // companion recruited from "Trork_Chieftain" keeps that look.
                        try { NPCEntity.setAppearance(npcRef, cd.appearance, store); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Unlinks the companion at once, before the queued removal runs. The damage systems and the
     * ghost sweep stop treating the UUID as a companion immediately. The removal is posted to the
     * first world that currently holds the entity and re-checked there. The method ends with
     * `isActive` false; shutdown, disconnect and the world-change path set it back to true
     * themselves.
     */
    private void despawnCompanionEntity(CompanionData cd) {
        // A companion whose NPC is not spawned yet only turns inactive.
        if (cd.entityUuid == null) { cd.isActive = false; return; }
        UUID uuid = cd.entityUuid;
        entityToOwner.remove(uuid);
        entityToCompanionId.remove(uuid);
        combatUntil.remove(cd.id);
        for (World world : Universe.get().getWorlds().values()) {
            Ref<EntityStore> ref = world.getEntityRef(uuid);
            if (ref != null && ref.isValid()) {
                world.execute(() -> {
                    try {
                        Ref<EntityStore> r = world.getEntityRef(uuid);
                        if (r != null && r.isValid()) {
                            world.getEntityStore().getStore().removeEntity(r, RemoveReason.REMOVE);
                        }
                    } catch (Exception ignored) {}
                });
                // The same UUID is expected in at most one world, so the scan stops at the first
                // match.
                break;
            }
        }
        cd.entityUuid = null;
        cd.worldName = null;
        cd.isActive = false;
    }

    // Sets the given entity both as the named "LockedTarget" and as marked entity slot 0 of the NPC.
    private void setLockedTarget(Ref<EntityStore> npcRef, Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        // If the NPC has no `MarkedEntitySupport`, nothing happens. The follow tick reads
        // "LockedTarget" back to pick what to strike.
        try {
            MarkedEntitySupport marked = store.getComponent(npcRef, MarkedEntitySupport.getComponentType());
            if (marked == null) return;
            marked.setMarkedEntity("LockedTarget", ownerRef);
            marked.setMarkedEntity(0, ownerRef);
        } catch (Exception ignored) {}
    }

    /**
     * Acts only if the ref still carries an `NPCEntity` component. It is used for refs looked up
     * again later or taken from damage events.
     */
    private void setLockedTargetByRef(Ref<EntityStore> npcRef, Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        try {
            if (store.getComponent(npcRef, NPCEntity.getComponentType()) == null) return;
            setLockedTarget(npcRef, store, ownerRef);
        } catch (Exception ignored) {}
    }

    /**
     * Touched only by the follow task. A fixed-rate task does not run concurrently with itself, so
     * it needs no synchronisation.
     */
    private int ghostSweepCounter = 0;

    /**
     * Runs on the scheduler thread. It reads the cache, decides per companion whether to respawn,
     * unlink or despawn, and posts all entity reads and writes to the companion's world. `now` is
     * taken once, so combat and attack timing inside the posted tasks use the tick's start time.
     */
    private void processFollowTick() {
        long now = System.currentTimeMillis();

        // Periodic ghost sweep: remove orphan companion NPCs that have no owner
        ghostSweepCounter++;
        // Fifteen ticks at 2000 ms is 30 s. With a 1000 ms interval, the sweep runs every 15 s.
        if (ghostSweepCounter >= 15) { // every ~30s with 2s interval
            ghostSweepCounter = 0;
            sweepGhostCompanions();
        }

        for (Map.Entry<UUID, PlayerData> entry : playerDataCache.entrySet()) {
            UUID uuid = entry.getKey();
            PlayerData pd = entry.getValue();

            PlayerRef onlinePlayer = Universe.get().getPlayer(uuid);
            // Companions of offline owners are left untouched. Their NPCs were despawned on
            // disconnect.
            if (onlinePlayer == null) continue;
            Ref<EntityStore> ownerRef = onlinePlayer.getReference();
            if (ownerRef == null || !ownerRef.isValid()) continue;

            for (CompanionData cd : pd.companions) {
                if (!cd.isActive) continue;

                // Self-heal: NPC is missing entirely → respawn once it is off death
                // cooldown and the pending respawn delay has elapsed
                if (cd.entityUuid == null) {
                    // `spawnPendingUntil` is 0 after a load, so a freshly loaded active companion
                    // can be spawned on the first tick.
                    if (!isOnCooldown(cd) && now >= cd.spawnPendingUntil) {
                        cd.spawnPendingUntil = now + 5000L; // debounce retries while despawn→spawn settles
                        respawnNearOwner(cd, uuid);
                    }
                    continue;
                }

                World world = findEntityWorld(cd.entityUuid);
                // The entity no longer exists in any world. Only the links are cleared, and
                // `isActive` stays true, so the next tick takes the respawn branch.
                if (world == null) {
                    clearCompanionEntity(cd);
                    continue;
                }

                // Self-heal: owner left this world → despawn the NPC so it is
                // respawned in the player's current world
                if (world.getEntityRef(uuid) == null) {
                    despawnCompanionEntity(cd);
                    cd.isActive = true; // keep it active; will respawn next tick in their world
                    continue;
                }

                // `cd` is captured, and the task may run after the next tick has started. Every
                // step re-reads the entity by UUID instead of trusting state from the tick thread.
                world.execute(() -> {
                    try {
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        Ref<EntityStore> npcRef = world.getEntityRef(cd.entityUuid);
                        if (npcRef == null || !npcRef.isValid()) {
                            // The entity vanished between the scan and this task. Unlinking it
                            // lets a later tick respawn it.
                            clearCompanionEntity(cd);
                            return;
                        }

                        // Death detection
                        if (healthStatIndex >= 0) {
                            EntityStatMap stats = store.getComponent(npcRef, EntityStatMap.getComponentType());
                            if (stats != null) {
                                EntityStatValue health = stats.get(healthStatIndex);
                                // A health stat of zero or less counts as death. It is only
                                // checked once per tick, so detection can lag by up to one follow
                                // interval.
                                if (health != null && health.get() <= 0) {
                                    handleCompanionDeath(cd, uuid, onlinePlayer);
                                    return;
                                }
                            }
                        }

                        // Teleport if too far
                        TransformComponent npcTc = store.getComponent(npcRef, TransformComponent.getComponentType());
                        // The owner's ref comes from this world's store. The earlier
                        // `getEntityRef(uuid)` check confirmed the owner is in this world.
                        TransformComponent ownerTc = store.getComponent(ownerRef, TransformComponent.getComponentType());
                        if (npcTc == null || ownerTc == null) return;

                        Vector3d npcPos = npcTc.getPosition();
                        Vector3d ownerPos = ownerTc.getPosition();
                        double dx = npcPos.x() - ownerPos.x();
                        double dz = npcPos.z() - ownerPos.z();
                        // Horizontal distance only; height is ignored. With the NPC at (60, y, 0)
                        // and the owner at (0, y, 0), 60 > 50 triggers a teleport.
                        double horizDist = Math.sqrt(dx * dx + dz * dz);

                        if (horizDist > config.followTeleportDistance) {
                            float yaw = ownerTc.getRotation().yaw();
                            // The offset is 3.5 along (−sin yaw, cos yaw), with yaw taken in
                            // degrees. Yaw 0 places the companion at z + 3.5, and yaw 90 at x −
                            // 3.5.
                            double behindX = -Math.sin(Math.toRadians(yaw)) * 3.5;
                            double behindZ = Math.cos(Math.toRadians(yaw)) * 3.5;
                            npcTc.setPosition(new Vector3d(ownerPos.x() + behindX, ownerPos.y(), ownerPos.z() + behindZ));
                        }

                        // In combat the companion strikes its locked target; otherwise
                        // the owner is set as its locked target again.
                        Long combatEnd = combatUntil.get(cd.id);
                        // The deadline is inclusive, and a companion with no entry is out of
                        // combat.
                        boolean combatActive = combatEnd != null && now <= combatEnd;
                        if (combatActive) {
                            // In combat → hit the locked target at the configured interval
                            Long lastAtk = lastAttackTime.get(cd.id);
                            // `lastAtk` is null before the first strike, so the first strike in
                            // combat happens immediately.
                            if (lastAtk == null || now - lastAtk >= config.companionAttackIntervalMs) {
                                NPCEntity companionNpc = store.getComponent(npcRef, NPCEntity.getComponentType());
                                if (companionNpc != null && companionNpc.getRole() != null) {
                                    MarkedEntitySupport markedEntitySupport = store.getComponent(npcRef, MarkedEntitySupport.getComponentType());
                                    if (markedEntitySupport != null) {
                                        Ref<EntityStore> targetRef = markedEntitySupport.getMarkedEntityRef("LockedTarget");
                                        if (targetRef != null && targetRef.isValid()) {
                                            // A locked target carrying a `Player` component is
                                            // never struck. Outside combat the locked target is
                                            // the owner, and this check keeps that from turning
                                            // into a hit.
                                            if (!store.getArchetype(targetRef).contains(Player.getComponentType())) {
                                                TransformComponent targetTc = store.getComponent(targetRef, TransformComponent.getComponentType());
                                                if (targetTc != null) {
                                                    Vector3d tPos = targetTc.getPosition();
                                                    double adx = npcPos.x() - tPos.x();
                                                    double adz = npcPos.z() - tPos.z();
                                                    // Only horizontal distance is checked. A target 2.9
                                                    // blocks away on the flat is hit even if it is far
                                                    // above or below.
                                                    if (Math.sqrt(adx * adx + adz * adz) <= config.companionAttackRange) {
                                                        // The damage source is the companion NPC, not a
                                                        // player. `CompanionRecruitSystem` and
                                                        // `CompanionOffenseSystem` both require a player
                                                        // attacker, so neither reacts to these hits.
                                                        Damage dmg = new Damage(new Damage.EntitySource(npcRef), DamageCause.PHYSICAL, config.companionAttackDamage);
                                                        if (impactSoundIndex >= 0) dmg.putMetaObject(Damage.IMPACT_SOUND_EFFECT, new Damage.SoundEffect(impactSoundIndex));
                                                        store.invoke(targetRef, dmg);
                                                        lastAttackTime.put(cd.id, now);
                                                        // Impact particle + sound near the struck target
                                                        try {
                                                            Position fxPos = new Position(tPos.x(), tPos.y() + 1.0, tPos.z());
                                                            SpawnParticleSystem particlePacket = new SpawnParticleSystem(
                                                                    "Impact_Sword_Basic", fxPos,
                                                                    null, 1.0F, null, 0.0F);
                                                            // The particle and sound packets go only to the
                                                            // owner's connection. Other players do not see or
                                                            // hear these effects.
                                                            onlinePlayer.getPacketHandler().writeNoCache(particlePacket);
                                                            if (impactSoundIndex >= 0) {
                                                                PlaySoundEvent3D soundPacket = new PlaySoundEvent3D(
                                                                        impactSoundIndex, SoundCategory.SFX, fxPos, 5.0F, 1.0F);
                                                                onlinePlayer.getPacketHandler().writeNoCache(soundPacket);
                                                            }
                                                        } catch (Exception ignored) {}
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Not in combat → lock onto the owner again
                        if (!combatActive) {
                            // Re-locking on the owner every tick outside combat is how a companion
                            // returns to following once `combatUntil` has passed.
                            setLockedTargetByRef(npcRef, store, ownerRef);
                        }
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    /**
     * Scans every world for a valid ref and returns the first match, or null when the entity is
     * gone everywhere.
     */
    @Nullable
    private World findEntityWorld(UUID entityUuid) {
        for (World w : Universe.get().getWorlds().values()) {
            Ref<EntityStore> ref = w.getEntityRef(entityUuid);
            if (ref != null && ref.isValid()) return w;
        }
        return null;
    }

    /**
     * Drops the links and per-companion combat state but removes no entity and leaves `isActive`
     * as it is, so an active companion is respawned on a later tick.
     */
    private void clearCompanionEntity(CompanionData cd) {
        if (cd.entityUuid != null) {
            entityToOwner.remove(cd.entityUuid);
            entityToCompanionId.remove(cd.entityUuid);
        }
        combatUntil.remove(cd.id);
        lastAttackTime.remove(cd.id);
        cd.entityUuid = null;
        cd.worldName = null;
    }

    // Spawn a missing active companion near its owner (self-heal after despawn/world change)
    private void respawnNearOwner(CompanionData cd, UUID ownerUuid) {
        for (World world : Universe.get().getWorlds().values()) {
            Ref<EntityStore> pRef = world.getEntityRef(ownerUuid);
            if (pRef != null && pRef.isValid()) {
                world.execute(() -> {
                    try {
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        // The owner's ref is re-checked on the world thread, since the owner may
                        // have left between the scan and this task.
                        if (pRef.isValid()) spawnCompanionNpc(cd, ownerUuid, pRef, world, store);
                    } catch (Exception ignored) {}
                });
                return;
            }
        }
    }

    // Periodically remove any NPCEntity with a FenmenexCompanion_ role that we aren't tracking
    private void sweepGhostCompanions() {
        for (World world : Universe.get().getWorlds().values()) {
            // Each world is swept in its own task on that world's thread.
            world.execute(() -> {
                try {
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    List<Ref<EntityStore>> ghosts = new ArrayList<>();
                    // Any NPC whose role starts with "FenmenexCompanion_" but whose UUID is not in
                    // entityToCompanionId is removed. That includes leftovers from before a
                    // restart and spawns whose registration never completed.
                    store.forEachChunk(NPCEntity.getComponentType(), (chunk, buf) -> {
                        for (int i = 0; i < chunk.size(); i++) {
                            NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                            if (npc == null) continue;
                            String role = npc.getRoleName();
                            if (role == null || !role.startsWith("FenmenexCompanion_")) continue;
                            UUIDComponent idComp = chunk.getComponent(i, UUIDComponent.getComponentType());
                            boolean tracked = idComp != null && entityToCompanionId.containsKey(idComp.getUuid());
                            if (tracked) continue;
                            Ref<EntityStore> ref = chunk.getReferenceTo(i);
                            if (ref != null) ghosts.add(ref);
                        }
                    });
                    // Refs are removed after the chunk walk has finished, not inside it, so the
                    // chunks being iterated are not changed mid-walk.
                    for (Ref<EntityStore> ghost : ghosts) {
                        try {
                            if (ghost.isValid()) store.removeEntity(ghost, RemoveReason.REMOVE);
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Called from the follow tick's world task. The despawn makes the companion inactive, the
     * cooldown is stamped and saved at once, and the owner is told. The minutes shown use integer
     * division: 600 s prints 10 and 90 s prints 1.
     */
    private void handleCompanionDeath(CompanionData cd, UUID ownerId, PlayerRef onlinePlayer) {
        despawnCompanionEntity(cd);
        cd.deathCooldownUntil = System.currentTimeMillis() + (config.deathCooldownSeconds * 1000L);
        savePlayerData(ownerId);
        onlinePlayer.sendMessage(Message.raw("Your companion " + cd.name + " has fallen! Cooldown: " + (config.deathCooldownSeconds / 60) + " min."));
    }

    // --- Events ---

    private void onPlayerJoin(AddPlayerToWorldEvent e) {
        // This handler is registered globally for AddPlayerToWorldEvent, so it runs again on every
        // world change. The entityUuid == null and spawnPendingUntil checks below keep it from
        // spawning a second copy, also while a follow-tick respawn is still pending.
        try {
            PlayerRef playerRef =
                    e.getHolder().getComponent(PlayerRef.getComponentType());
            // Holders without a `PlayerRef` are not players and are ignored.
            if (playerRef == null) return;
            UUID uuid = playerRef.getUuid();
            PlayerData pd = loadPlayerData(uuid);
            // The cached record's name is refreshed on every world add and saved with the next
            // write.
            pd.playerName = playerRef.getUsername();
            // The spawn waits 2 s and first checks that the player is still online. `pd` is the
            // cached record, so changes made in the meantime are seen.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    if (Universe.get().getPlayer(uuid) == null) return;
                    for (CompanionData cd : pd.companions) {
                        // Only active companions without an entity that are past any death
                        // cooldown and any pending spawn mark are spawned here.
                        if (cd.isActive && cd.entityUuid == null && !isOnCooldown(cd)
                                && System.currentTimeMillis() >= cd.spawnPendingUntil) {
                            cd.spawnPendingUntil = System.currentTimeMillis() + 5000L;
                            // The owner's current world is found by scanning. The spawn then runs
                            // on that world's thread, and the scan stops at the first world found.
                            for (World world : Universe.get().getWorlds().values()) {
                                Ref<EntityStore> pRef = world.getEntityRef(uuid);
                                if (pRef != null && pRef.isValid()) {
                                    world.execute(() -> {
                                        try {
                                            Store<EntityStore> store = world.getEntityStore().getStore();
                                            spawnCompanionNpc(cd, uuid, pRef, world, store);
                                        } catch (Exception ignored) {}
                                    });
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }, 2, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    /**
     * Works only from the cache; a player with no cached record has nothing spawned, so nothing is
     * done. The cache entry is kept after the save.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent e) {
        try {
            UUID uuid = e.getPlayerRef().getUuid();
            PlayerData pd = playerDataCache.get(uuid);
            if (pd == null) return;
            for (CompanionData cd : pd.companions) {
                if (cd.isActive && cd.entityUuid != null) {
                    despawnCompanionEntity(cd);
                    // Same restore as in shutdown: the NPC is removed but the companion stays
                    // active in the saved data, so onPlayerJoin spawns it again next session.
                    // The spawn mark is cleared so a rejoin within 5 s is not held back.
                    cd.isActive = true;
                    cd.spawnPendingUntil = 0;
                }
            }
            savePlayerData(uuid);
        } catch (Exception ignored) {}
    }

    // --- ECS System: Recruit ---

    public class CompanionRecruitSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Reacts to `Damage` events in the damage-filter group, where cancelling the event stops
         * the hit from applying.
         */
        public CompanionRecruitSystem() { super(Damage.class); }

        /**
         * `index` and `chunk` identify the damaged entity. The checks run in this order: the
         * attacker must be a player holding `recruitItem` in the active hotbar slot; the target
         * must be an NPC whose role maps to a type; and the target must not already be a tracked
         * companion. Only then is the hit cancelled and the slot and active limits checked.
         */
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull Damage damage) {
            Damage.Source source = damage.getSource();
            if (!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attackerRef = ((Damage.EntitySource) source).getRef();
            if (attackerRef == null || !attackerRef.isValid()) return;

            PlayerRef playerRef = store.getComponent(attackerRef, PlayerRef.getComponentType());
            if (playerRef == null) return;
            Player player = store.getComponent(attackerRef, Player.getComponentType());
            if (player == null) return;

            Inventory inventory = player.getInventory();
            if (inventory == null) return;
            ItemStack activeItem = inventory.getActiveHotbarItem();
            if (activeItem == null || activeItem.isEmpty()) return;
            String itemId = activeItem.getItemId();
            if (itemId == null || !itemId.equals(config.recruitItem)) return;

            NPCEntity npcComp = chunk.getComponent(index, NPCEntity.getComponentType());
            if (npcComp == null) return;
            String roleName = npcComp.getRoleName();
            if (roleName == null) return;

            String type = findTypeForRole(roleName);
            if (type == null) {
                // An unmappable role only gets a message. The hit is not cancelled and damages the
                // NPC normally.
                playerRef.sendMessage(Message.raw("This NPC (" + roleName + ") cannot be recruited!"));
                return;
            }

            UUIDComponent uuidComp = chunk.getComponent(index, UUIDComponent.getComponentType());
            // A tracked companion of any owner is skipped silently, and the hit applies as normal
            // damage.
            if (uuidComp != null && entityToCompanionId.containsKey(uuidComp.getUuid())) return;

            // The hit is cancelled before the slot and active checks, so a refused recruit also
            // leaves the NPC unharmed.
            damage.setCancelled(true);
            damage.setAmount(0);

            UUID ownerId = playerRef.getUuid();
            PlayerData pd = loadPlayerData(ownerId);

            // The roster is full when its size reaches `totalSlots`. 5 of 5 is refused, and
            // `totalSlots` 0 refuses every recruit.
            if (pd.companions.size() >= pd.totalSlots) {
                playerRef.sendMessage(Message.raw("No free companion slots! (" + pd.companions.size() + "/" + pd.totalSlots + ")"));
                return;
            }
            // The limit is checked before adding, because the new companion starts active and
            // counts toward it.
            if (countActive(pd) >= config.maxActiveCompanions) {
                playerRef.sendMessage(Message.raw("Max active companions reached! (" + config.maxActiveCompanions + ") Dismiss one first."));
                return;
            }

            CompanionTypeConfig typeConfig = config.companionTypes.get(type);
            if (typeConfig == null) return;

            if (config.swordConsumeOnUse) {
                try {
                    // One item is removed from the current hotbar slot. A failure is swallowed and
                    // the recruit still goes ahead.
                    byte slot = inventory.getActiveHotbarSlot();
                    inventory.getHotbar().removeItemStackFromSlot(slot, 1);
                } catch (Exception ignored) {}
            }

            // Names are the type plus the first free number from list size plus one. With two
            // companions already, the next Trork is "Trork_3", or "Trork_4" when a "Trork_3" is
            // left from before a release.
            int number = pd.companions.size() + 1;
            while (findCompanion(pd, type + "_" + number) != null) number++;
            String companionName = type + "_" + number;
            CompanionData newComp = new CompanionData();
            // A fresh random UUID string, independent of the NPC's entity UUID, so it survives
            // respawns.
            newComp.id = UUID.randomUUID().toString();
            newComp.name = companionName;
            newComp.type = type;
            // The wild role name is kept so the spawned companion can take that NPC's look.
            newComp.appearance = roleName;
            newComp.recruitedAt = System.currentTimeMillis();
            newComp.isActive = true;
            // The same 5 s debounce as in onPlayerJoin, so the follow tick does not spawn a second
            // copy while the spawn below is pending.
            newComp.spawnPendingUntil = newComp.recruitedAt + 5000L;
            // Added before the spawn is queued and saved at the end. The companion is kept even if
            // the spawn never happens, and the follow tick retries it.
            pd.companions.add(newComp);

            // On the world thread, remove the recruited NPC (looked up again by UUID)
            // and spawn the companion next to the owner.
            Ref<EntityStore> entityRef = chunk.getReferenceTo(index);
            // Without a UUID component, the wild NPC cannot be looked up again and stays in the
            // world; only the companion is spawned.
            UUID npcUuid = uuidComp != null ? uuidComp.getUuid() : null;
            World world = store.getExternalData().getWorld();
            // If there is no chunk ref or world, no task is posted. The companion stays active and
            // pending until the follow tick spawns it.
            if (entityRef != null && world != null) {
                world.execute(() -> {
                    try {
                        // The NPC is looked up again by UUID because the chunk ref from this event
                        // may not stay valid until the task runs.
                        Ref<EntityStore> npcRef = npcUuid != null ? world.getEntityRef(npcUuid) : null;
                        if (npcRef != null && npcRef.isValid()) {
                            store.removeEntity(npcRef, RemoveReason.REMOVE);
                        }
                        Ref<EntityStore> pRef = playerRef.getReference();
                        if (pRef != null && pRef.isValid()) {
                            spawnCompanionNpc(newComp, ownerId, pRef, world, store);
                        }
                    } catch (Exception ignored) {}
                });
            }

            // Underscores become spaces in the message, so "Trork_Hunter" is shown as "Trork
            // Hunter".
            playerRef.sendMessage(Message.raw("Recruited " + roleName.replace("_", " ") + " as companion '" + companionName + "'!"));
            savePlayerData(ownerId);
        }

        /**
         * The same three overrides appear in all four systems: an empty-archetype query, the last
         * set of the root dependency, and the damage module's filter group.
         */
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // --- ECS System: Defend (damage-based — hits the attacker) ---

    // A player with companions takes damage from an entity: point the player's active
    // companions at whoever dealt the hit.
    public class CompanionDefendSystem extends EntityEventSystem<EntityStore, Damage> {
        public CompanionDefendSystem() { super(Damage.class); }

        /**
         * The damaged entity must be a player with a cached roster, and the attacker must be a
         * non-player entity. Every active, fighting companion of that player enters combat, and
         * those found in this world are locked onto the attacker.
         */
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull Damage damage) {
            PlayerRef ownerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            if (ownerRef == null) return;
            Damage.Source source = damage.getSource();
            if (!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attackerRef = ((Damage.EntitySource) source).getRef();
            if (attackerRef == null || !attackerRef.isValid()) return;
            // Don't retaliate against players.
            if (store.getComponent(attackerRef, PlayerRef.getComponentType()) != null) return;

            UUID ownerUuid = ownerRef.getUuid();
            PlayerData pd = playerDataCache.get(ownerUuid);
            if (pd == null) return;

            World world = store.getExternalData().getWorld();
            if (world == null) return;

            // With a 10 s timeout, a hit at time t sets every companion's combat end to t + 10000
            // ms, replacing any earlier deadline.
            long combatEnd = System.currentTimeMillis() + config.combatTimeoutSeconds * 1000L;

            for (CompanionData cd : pd.companions) {
                if (!cd.isActive || cd.entityUuid == null) continue;
                CompanionTypeConfig cfg = config.companionTypes.get(cd.type);
                if (cfg == null || !cfg.canFight) continue;

                // The combat deadline is set before the world lookup. A companion whose NPC is in
                // another world still counts as in combat there.
                combatUntil.put(cd.id, combatEnd);
                Ref<EntityStore> companionRef = world.getEntityRef(cd.entityUuid);
                if (companionRef != null && companionRef.isValid()) {
                    setLockedTargetByRef(companionRef, store, attackerRef);
                }
            }
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // --- ECS System: SelfDefense (damage-based — hits companion directly) ---

    // A companion took damage from an entity: make it fight whoever hit it.
    public class CompanionSelfDefenseSystem extends EntityEventSystem<EntityStore, Damage> {
        public CompanionSelfDefenseSystem() { super(Damage.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull Damage damage) {
            // Only damage to a tracked companion NPC is handled here. Its UUID must be in
            // `entityToCompanionId`.
            UUIDComponent uuidComp = chunk.getComponent(index, UUIDComponent.getComponentType());
            if (uuidComp == null) return;
            UUID entityUuid = uuidComp.getUuid();
            String companionId = entityToCompanionId.get(entityUuid);
            if (companionId == null) return;

            Damage.Source source = damage.getSource();
            if (!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attackerRef = ((Damage.EntitySource) source).getRef();
            if (attackerRef == null || !attackerRef.isValid()) return;
            // Don't retaliate against players.
            if (store.getComponent(attackerRef, PlayerRef.getComponentType()) != null) return;

            // Only this companion enters combat; the owner's other companions are not affected.
            combatUntil.put(companionId, System.currentTimeMillis() + config.combatTimeoutSeconds * 1000L);

            Ref<EntityStore> companionRef = chunk.getReferenceTo(index);
            if (companionRef != null && companionRef.isValid()) {
                setLockedTargetByRef(companionRef, store, attackerRef);
            }
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // --- ECS System: Offense (owner attacks) ---

    // The owner hit a non-player entity: point their companions at the victim.
    public class CompanionOffenseSystem extends EntityEventSystem<EntityStore, Damage> {
        public CompanionOffenseSystem() { super(Damage.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull Damage damage) {
            // The attacker must be a player and the victim a non-player. Only players with a
            // cached roster can direct companions.
            Damage.Source source = damage.getSource();
            if (!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attackerRef = ((Damage.EntitySource) source).getRef();
            if (attackerRef == null || !attackerRef.isValid()) return;

            // Attacker must be a player
            PlayerRef attackerPlayer = store.getComponent(attackerRef, PlayerRef.getComponentType());
            if (attackerPlayer == null) return;

            // Victim must not be a player
            if (chunk.getComponent(index, PlayerRef.getComponentType()) != null) return;

            UUID ownerUuid = attackerPlayer.getUuid();
            PlayerData pd = playerDataCache.get(ownerUuid);
            if (pd == null) return;

            // The victim becomes every fighting companion's target, even if it is another owner's
            // companion, but not when it is one of this owner's own.
            UUIDComponent victimUuid = chunk.getComponent(index, UUIDComponent.getComponentType());
            // `entityToOwner` maps the victim's UUID to its owner. If that owner is the attacker,
            // the hit is on their own companion and is ignored.
            if (victimUuid != null && ownerUuid.equals(entityToOwner.get(victimUuid.getUuid()))) return;
            Ref<EntityStore> victimRef = chunk.getReferenceTo(index);
            if (victimRef == null || !victimRef.isValid()) return;

            World world = store.getExternalData().getWorld();
            if (world == null) return;

            // The same deadline arithmetic as in the defend system: now plus
            // `combatTimeoutSeconds` times 1000.
            long combatEnd = System.currentTimeMillis() + config.combatTimeoutSeconds * 1000L;

            for (CompanionData cd : pd.companions) {
                if (!cd.isActive || cd.entityUuid == null) continue;
                CompanionTypeConfig cfg = config.companionTypes.get(cd.type);
                if (cfg == null || !cfg.canFight) continue;

                // As in the defend system, the deadline is set even for companions whose NPC is
                // not in this world.
                combatUntil.put(cd.id, combatEnd);
                Ref<EntityStore> companionRef = world.getEntityRef(cd.entityUuid);
                if (companionRef != null && companionRef.isValid()) {
                    setLockedTargetByRef(companionRef, store, victimRef);
                }
            }
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // --- UI ---

    // Event data sent from the companion UI back to the server.
    public static class CompanionEventData {
        /**
         * "Index" travels as a string and is parsed with `Integer.parseInt`, which throws on
         * non-numeric text. "Action" is kept as sent.
         */
        public static final BuilderCodec<CompanionEventData> CODEC =
                BuilderCodec.<CompanionEventData>builder(CompanionEventData.class, CompanionEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING),
                                (CompanionEventData o, String v) -> o.action = v, o -> o.action).add()
                        .append(new KeyedCodec<>("Index", Codec.STRING),
                                (CompanionEventData o, String v) -> o.index = Integer.parseInt(v), o -> String.valueOf(o.index)).add()
                        .build();

        /**
         * When a key is absent, the action defaults to "call" and the index to 0.
         */
        private String action = "call";
        private int index = 0;
    }

    /**
     * One page instance per open. `build` reads the cached roster, `handleDataEvent` applies a
     * button press, and a fresh instance is then opened to show the new state.
     */
    public static class CompanionManagePage extends InteractiveCustomUIPage<CompanionEventData> {
        private final FenmenexCompanion plugin;
        private final PlayerRef playerRef;
        private final UUID playerUuid;

        public CompanionManagePage(PlayerRef pr, FenmenexCompanion plugin) {
            // `CanDismiss` lets the player close the page. The codec decodes button events into
            // `CompanionEventData`.
            super(pr, CustomPageLifetime.CanDismiss, CompanionEventData.CODEC);
            this.plugin = plugin;
            this.playerRef = pr;
            this.playerUuid = pr.getUuid();
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, Store<EntityStore> store) {
            // `active` is counted once. Every idle card's Call or Max Active choice uses this same
            // count.
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            long active = plugin.countActive(pd);

            commandBuilder.append("Pages/CompanionPage.ui");
            commandBuilder.set("#PageTitle.Text", "My Companions  (" + pd.companions.size() + "/" + pd.totalSlots
                    + " Slots  |  Active: " + active + "/" + plugin.config.maxActiveCompanions + ")");

            // Rebuild the grid from scratch whenever the page rebuilds (refresh after an action).
            commandBuilder.clear("#CompanionGrid");

            // An empty roster gets a single inline message and no cards.
            if (pd.companions.isEmpty()) {
                commandBuilder.appendInline("#CompanionGrid",
                        "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle; " +
                        "Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); " +
                        "Text: \"No companions yet. Use /gc recruit near a humanoid NPC!\"; } }");
                return;
            }

            // Cards are appended in list order, so the i-th child of the grid matches the selector
            // `#CompanionGrid[i]`. The index bound to each button is the list position at build
            // time. `handleDataEvent` resolves it against the list as it is when the event
            // arrives.
            for (int i = 0; i < pd.companions.size(); i++) {
                CompanionData cd = pd.companions.get(i);
                String prefix = "#CompanionGrid[" + i + "]";

                // Append one card per companion to the grid.
                commandBuilder.append("#CompanionGrid", "Pages/CompanionCard.ui");
                commandBuilder.set(prefix + " #Name.Text", escapeUI(cd.name));
                String rawTypeLabel = cd.type;
                // A type of "Trork" with appearance "Trork_Hunter" shows "Trork (Trork Hunter)".
                // The suffix is left out when there is no appearance or it equals the type.
                if (cd.appearance != null && !cd.appearance.equals(cd.type)) rawTypeLabel += " (" + cd.appearance.replace("_", " ") + ")";
                commandBuilder.set(prefix + " #TypeLabel.Text", escapeUI(rawTypeLabel));

                // Three states: active shows Dismiss; on cooldown shows a button with no binding;
                // idle shows Call, or Max Active with no binding when the limit is reached. Active
                // is tested first, and death clears `isActive`, so a dead companion falls into the
                // cooldown branch.
                if (cd.isActive) {
                    commandBuilder.set(prefix + " #StatusLabel.Text", "ACTIVE");
                    commandBuilder.set(prefix + " #StatusLabel.Style.TextColor", "#4ade80");
                    commandBuilder.append(prefix + " #ActionBtnSlot", "Pages/BasicTextButton.ui");
                    commandBuilder.set(prefix + " #ActionBtnSlot[0].TextSpans", Message.raw("Dismiss").color(java.awt.Color.WHITE));
                    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, prefix + " #ActionBtnSlot[0]",
                            EventData.of("Action", "dismiss").append("Index", String.valueOf(i)), false);
                } else if (plugin.isOnCooldown(cd)) {
                    commandBuilder.set(prefix + " #StatusLabel.Text", "DEAD - Respawn in " + formatCooldown(plugin.cooldownRemaining(cd)));
                    commandBuilder.set(prefix + " #StatusLabel.Style.TextColor", "#ef4444");
                    commandBuilder.append(prefix + " #ActionBtnSlot", "Pages/BasicTextButton.ui");
                    commandBuilder.set(prefix + " #ActionBtnSlot[0].TextSpans", Message.raw("On Cooldown").color(java.awt.Color.GRAY));
                } else {
                    commandBuilder.set(prefix + " #StatusLabel.Text", "IDLE");
                    commandBuilder.set(prefix + " #StatusLabel.Style.TextColor", "#facc15");
                    if (active >= plugin.config.maxActiveCompanions) {
                        commandBuilder.append(prefix + " #ActionBtnSlot", "Pages/BasicTextButton.ui");
                        commandBuilder.set(prefix + " #ActionBtnSlot[0].TextSpans", Message.raw("Max Active").color(java.awt.Color.GRAY));
                    } else {
                        commandBuilder.append(prefix + " #ActionBtnSlot", "Pages/BasicTextButton.ui");
                        commandBuilder.set(prefix + " #ActionBtnSlot[0].TextSpans", Message.raw("Call").color(java.awt.Color.GREEN));
                        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, prefix + " #ActionBtnSlot[0]",
                                EventData.of("Action", "call").append("Index", String.valueOf(i)), false);
                    }
                }

                // Every card gets a bound Release button, whatever its state.
                commandBuilder.append(prefix + " #ReleaseBtnSlot", "Pages/BasicTextButton.ui");
                commandBuilder.set(prefix + " #ReleaseBtnSlot[0].TextSpans", Message.raw("Release").color(java.awt.Color.getHSBColor(0.0F, 0.5F, 1.0F)));
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, prefix + " #ReleaseBtnSlot[0]",
                        EventData.of("Action", "release").append("Index", String.valueOf(i)), false);
            }
        }

        /**
         * An out-of-range index is ignored before any action. The same checks as the commands are
         * then applied per action. An unknown action changes nothing but still reopens the page.
         */
        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, CompanionEventData data) {
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            int index = data.index;
            if (index < 0 || index >= pd.companions.size()) return;
            CompanionData cd = pd.companions.get(index);
            String action = data.action;

            if ("call".equals(action)) {
                if (cd.isActive) return;
                if (plugin.isOnCooldown(cd)) {
                    playerRef.sendMessage(Message.raw("Companion '" + cd.name + "' is recovering! " + plugin.cooldownRemaining(cd) + "s remaining."));
                    return;
                }
                if (plugin.countActive(pd) >= plugin.config.maxActiveCompanions) {
                    playerRef.sendMessage(Message.raw("Max active companions reached! Dismiss one first."));
                    return;
                }
                // The spawn uses the world of the page's own store. The entity is created later in
                // a world task, after the message and save have run.
                World world = store.getExternalData().getWorld();
                plugin.spawnCompanionNpc(cd, playerUuid, ref, world, store);
                playerRef.sendMessage(Message.raw("Companion '" + cd.name + "' summoned!"));
                plugin.savePlayerData(playerUuid);
            } else if ("dismiss".equals(action)) {
                if (!cd.isActive) return;
                plugin.despawnCompanionEntity(cd);
                playerRef.sendMessage(Message.raw("Companion '" + cd.name + "' dismissed."));
                plugin.savePlayerData(playerUuid);
            } else if ("release".equals(action)) {
                // The entry is removed by index after despawning. The removed companion's data is
                // dropped from the saved file on the save that follows.
                if (cd.isActive) plugin.despawnCompanionEntity(cd);
                pd.companions.remove(index);
                playerRef.sendMessage(Message.raw("Companion '" + cd.name + "' released. Slot freed."));
                plugin.savePlayerData(playerUuid);
            }

            // Reopen the page after an action (deferred, then run on the player's world thread)
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    // Runs 200 ms after the action. Nothing is reopened if the player has gone
                    // offline, and the new page reads the roster again.
                    PlayerRef onlinePlayer = Universe.get().getPlayer(playerUuid);
                    if (onlinePlayer == null) return;
                    // The page is reopened in the first world where the player has a valid ref, on
                    // that world's thread.
                    for (World w : Universe.get().getWorlds().values()) {
                        Ref<EntityStore> pRef = w.getEntityRef(playerUuid);
                        if (pRef != null && pRef.isValid()) {
                            w.execute(() -> {
                                try {
                                    Store<EntityStore> s = w.getEntityStore().getStore();
                                    Player newPlayer = s.getComponent(pRef, Player.getComponentType());
                                    if (newPlayer != null) {
                                        newPlayer.getPageManager().openCustomPage(pRef, s, new CompanionManagePage(onlinePlayer, plugin));
                                    }
                                } catch (Exception ignored) {}
                            });
                            break;
                        }
                    }
                } catch (Exception ignored) {}
            }, 200, TimeUnit.MILLISECONDS);
        }
    }

    // --- Commands ---

    public static class GcCommand extends AbstractPlayerCommand {
        private final FenmenexCompanion plugin;

        /**
         * Registers `/gc` with no permission requirement. Running it bare opens the management
         * page, and the subcommands act on a companion by name.
         */
        public GcCommand(FenmenexCompanion plugin) {
            super("gc", "FenmenexCompanion - Companion NPC System");
            requireNoPermission();
            this.plugin = plugin;
            addSubCommand(new CallCommand(plugin));
            addSubCommand(new DismissCommand(plugin));
            addSubCommand(new ListCommand(plugin));
            addSubCommand(new ReleaseCommand(plugin));
            addSubCommand(new StatusCommand(plugin));
            addSubCommand(new TransferCommand(plugin));
            addSubCommand(new AdminCommand(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Any failure opening the page is reported to the sender instead of being swallowed.
            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player != null) {
                    player.getPageManager().openCustomPage(ref, store, new CompanionManagePage(playerRef, plugin));
                }
            } catch (Exception e) {
                context.sendMessage(Message.raw("Error opening companion UI!"));
            }
        }
    }

    /**
     * Calls a companion by name with the same checks as the UI's Call button: it must exist, not
     * already be active, be off cooldown, and fit under the active limit.
     */
    public static class CallCommand extends AbstractPlayerCommand {
        private final FenmenexCompanion plugin;
        private final RequiredArg<String> nameArg;

        public CallCommand(FenmenexCompanion plugin) {
            super("call", "Summon a companion to your side");
            requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Companion name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            PlayerData pd = plugin.loadPlayerData(uuid);
            String name = nameArg.get(context);
            // Names match case-insensitively through `findCompanion`, so "/gc call trork_1" finds
            // "Trork_1".
            CompanionData cd = plugin.findCompanion(pd, name);
            if (cd == null) { context.sendMessage(Message.raw("Companion '" + name + "' not found! Use /gc list")); return; }
            if (cd.isActive) { context.sendMessage(Message.raw("Companion '" + cd.name + "' is already active!")); return; }
            if (plugin.isOnCooldown(cd)) { context.sendMessage(Message.raw("Companion '" + cd.name + "' is recovering! " + plugin.cooldownRemaining(cd) + "s remaining.")); return; }
            if (plugin.countActive(pd) >= plugin.config.maxActiveCompanions) { context.sendMessage(Message.raw("Max active companions reached! (" + plugin.config.maxActiveCompanions + ") Dismiss one first.")); return; }
            // The spawn uses the command's own store, ref and world, so the companion appears in
            // the world the player ran the command in.
            plugin.spawnCompanionNpc(cd, uuid, ref, world, store);
            context.sendMessage(Message.raw("Companion '" + cd.name + "' summoned!"));
            plugin.savePlayerData(uuid);
        }
    }

    /**
     * Dismissing despawns the companion without any cooldown. It can be called again at once.
     */
    public static class DismissCommand extends AbstractPlayerCommand {
        private final FenmenexCompanion plugin;
        private final RequiredArg<String> nameArg;

        public DismissCommand(FenmenexCompanion plugin) {
            super("dismiss", "Send a companion away");
            requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Companion name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            PlayerData pd = plugin.loadPlayerData(uuid);
            String name = nameArg.get(context);
            CompanionData cd = plugin.findCompanion(pd, name);
            if (cd == null) { context.sendMessage(Message.raw("Companion '" + name + "' not found!")); return; }
            if (!cd.isActive) { context.sendMessage(Message.raw("Companion '" + cd.name + "' is not active!")); return; }
            plugin.despawnCompanionEntity(cd);
            context.sendMessage(Message.raw("Companion '" + cd.name + "' dismissed."));
            plugin.savePlayerData(uuid);
        }
    }

    /**
     * Prints one line per companion, with the status chosen in priority order: active, then dead
     * with seconds left, then idle.
     */
    public static class ListCommand extends AbstractPlayerCommand {
        private final FenmenexCompanion plugin;

        public ListCommand(FenmenexCompanion plugin) {
            super("list", "Show all your companions");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            PlayerData pd = plugin.loadPlayerData(uuid);
            if (pd.companions.isEmpty()) { context.sendMessage(Message.raw("You have no companions. Use /gc recruit near a humanoid NPC!")); return; }
            context.sendMessage(Message.raw("=== Your Companions (" + pd.companions.size() + "/" + pd.totalSlots + " slots) ==="));
            for (CompanionData cd : pd.companions) {
                String status = cd.isActive ? "[ACTIVE]" : plugin.isOnCooldown(cd) ? "[DEAD - " + plugin.cooldownRemaining(cd) + "s]" : "[IDLE]";
                context.sendMessage(Message.raw("  " + cd.name + " (" + cd.type + ") " + status));
            }
        }
    }

    /**
     * Releasing despawns an active companion first, then removes the entry by object identity and
     * saves. The entry does not come back.
     */
    public static class ReleaseCommand extends AbstractPlayerCommand {
        private final FenmenexCompanion plugin;
        private final RequiredArg<String> nameArg;

        public ReleaseCommand(FenmenexCompanion plugin) {
            super("release", "Release a companion permanently (frees slot)");
            requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Companion name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            PlayerData pd = plugin.loadPlayerData(uuid);
            String name = nameArg.get(context);
            CompanionData cd = plugin.findCompanion(pd, name);
            if (cd == null) { context.sendMessage(Message.raw("Companion '" + name + "' not found!")); return; }
            if (cd.isActive) plugin.despawnCompanionEntity(cd);
            pd.companions.remove(cd);
            context.sendMessage(Message.raw("Companion '" + cd.name + "' released. Slot freed."));
            plugin.savePlayerData(uuid);
        }
    }

    /**
     * Summarises slot use and the active count against the configured maximum, then lists each
     * companion still on cooldown with its remaining seconds.
     */
    public static class StatusCommand extends AbstractPlayerCommand {
        private final FenmenexCompanion plugin;

        public StatusCommand(FenmenexCompanion plugin) {
            super("status", "Show companion slots and status");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            PlayerData pd = plugin.loadPlayerData(uuid);
            long active = plugin.countActive(pd);
            context.sendMessage(Message.raw("=== Companion Status ==="));
            context.sendMessage(Message.raw("Slots: " + pd.companions.size() + "/" + pd.totalSlots));
            context.sendMessage(Message.raw("Active: " + active + "/" + plugin.config.maxActiveCompanions));
            long onCd = pd.companions.stream().filter(plugin::isOnCooldown).count();
            if (onCd > 0) {
                context.sendMessage(Message.raw("On cooldown: " + onCd));
                for (CompanionData cd : pd.companions) {
                    if (plugin.isOnCooldown(cd)) context.sendMessage(Message.raw("  " + cd.name + ": " + plugin.cooldownRemaining(cd) + "s remaining"));
                }
            }
        }
    }

    /**
     * Moves one companion to another online player who has a free slot. The companion arrives
     * inactive, unlinked and with its death cooldown cleared, so the recipient can call it at
     * once.
     */
    public static class TransferCommand extends AbstractPlayerCommand {
        private final FenmenexCompanion plugin;
        private final RequiredArg<String> nameArg;
        private final RequiredArg<String> targetArg;

        public TransferCommand(FenmenexCompanion plugin) {
            super("transfer", "Transfer a companion to another player");
            requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Companion name", ArgTypes.STRING);
            this.targetArg = withRequiredArg("player", "Target player name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            PlayerData pd = plugin.loadPlayerData(uuid);
            String name = nameArg.get(context);
            String targetName = targetArg.get(context);
            CompanionData cd = plugin.findCompanion(pd, name);
            if (cd == null) { context.sendMessage(Message.raw("Companion '" + name + "' not found! Use /gc list")); return; }
            // Only online players are found, matched by exact name ignoring case.
            PlayerRef targetPlayer = Universe.get().getPlayerByUsername(targetName, NameMatching.EXACT_IGNORE_CASE);
            if (targetPlayer == null) { context.sendMessage(Message.raw("Player '" + targetName + "' not found (must be online)!")); return; }

            UUID targetUuid = targetPlayer.getUuid();
            if (targetUuid.equals(uuid)) { context.sendMessage(Message.raw("You can't transfer a companion to yourself!")); return; }

            // The recipient's roster is loaded from the cache or from disk, so their slot count is
            // current.
            PlayerData targetPd = plugin.loadPlayerData(targetUuid);
            if (targetPd.companions.size() >= targetPd.totalSlots) {
                context.sendMessage(Message.raw(targetPlayer.getUsername() + " has no free companion slots! (" + targetPd.companions.size() + "/" + targetPd.totalSlots + ")"));
                return;
            }

            if (cd.isActive) plugin.despawnCompanionEntity(cd);
            pd.companions.remove(cd);
            cd.isActive = false;
            cd.entityUuid = null;
            cd.worldName = null;
            cd.deathCooldownUntil = 0;
            // The name is kept as it is. If the recipient already has a companion with that name,
            // name lookups return whichever comes first in their list.
            targetPd.companions.add(cd);

            // Both rosters are saved right away, so the companion is not left in both files or in
            // neither.
            plugin.savePlayerData(uuid);
            plugin.savePlayerData(targetUuid);

            context.sendMessage(Message.raw("Transferred companion '" + cd.name + "' to " + targetPlayer.getUsername() + "!"));
            targetPlayer.sendMessage(Message.raw(playerRef.getUsername() + " transferred companion '" + cd.name + "' to you! Use /gc call " + cd.name + " to summon it."));
        }
    }

    /**
     * `/gc admin` only prints the usage of its single subcommand. The permission check lives in
     * `AdminSlotsCommand`.
     */
    public static class AdminCommand extends CommandBase {
        public AdminCommand(FenmenexCompanion plugin) {
            super("admin", "Admin commands");
            addSubCommand(new AdminSlotsCommand(plugin));
        }

        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            context.sendMessage(Message.raw("/gc admin slots <player> <amount> - Set companion slots"));
        }
    }

    /**
     * Sets an online player's `totalSlots` to a value from 0 to 100. The caller needs the "*"
     * permission, checked inside `execute`.
     */
    public static class AdminSlotsCommand extends AbstractPlayerCommand {
        private final FenmenexCompanion plugin;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<Integer> amountArg;

        public AdminSlotsCommand(FenmenexCompanion plugin) {
            super("slots", "Set companion slots for a player");
            this.plugin = plugin;
            this.playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
            this.amountArg = withRequiredArg("amount", "Number of slots", ArgTypes.INTEGER);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
                context.sendMessage(Message.raw("You do not have permission to use this command!"));
                return;
            }
            String name = playerArg.get(context);
            int amount = amountArg.get(context);
            // Existing companions are not removed when the new limit is lower. A player with 5
            // companions set to 3 sees "5/3", and recruits and incoming transfers are refused
            // until the count drops below 3.
            if (amount < 0 || amount > 100) { context.sendMessage(Message.raw("Slots must be between 0 and 100!")); return; }
            PlayerRef targetPlayer = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (targetPlayer == null) { context.sendMessage(Message.raw("Player '" + name + "' not found (must be online)!")); return; }
            PlayerData pd = plugin.loadPlayerData(targetPlayer.getUuid());
            pd.totalSlots = amount;
            plugin.savePlayerData(targetPlayer.getUuid());
            context.sendMessage(Message.raw("Set " + targetPlayer.getUsername() + "'s companion slots to " + amount));
            targetPlayer.sendMessage(Message.raw("Your companion slots have been set to " + amount));
        }
    }
}
