/*
 * Exercises every job of the companion plug-in end to end by typing lines into
 * HytaleServer.console and waiting for matching text in the console output, which is captured by
 * pointing System.out at a buffer. Each test starts the server in a fresh JUnit temp folder
 * through start(), which lets a first start write the default config and then rewrites config.json
 * with the test's overrides; @AfterEach stops the server and restores stdout. run() records the
 * buffer length as a mark, so since() and await() only see output produced after the latest run.
 * recruit() and spawn() read entity ids from spawn lines into fields that later commands and
 * patterns reuse. Player data files are found through the same name-based UUID that HytaleServer
 * gives a joining player.
 */
package de.fenmenex.companion;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Each job through the stand-in server's console, with the plug-in loaded by its manifest as the loader does. */
class CompanionJobsTest {
    /**
     * A relative path, so it resolves against the working directory the tests run in, not against
     * the temp folder that holds config and data.
     */
    private static final List<Path> PLUGIN = List.of(Path.of("classes"));
    /**
     * A new folder for each test, so config.json never exists at first and start() always runs its
     * defaults-writing step.
     */
    @TempDir
    Path dir;
    /**
     * Collects every console line of one test and is never cleared; mark is an index into its
     * decoded text.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * Length in chars of the decoded output at the latest run(); since() returns the text from
     * here on.
     */
    private int mark;

    /**
     * Autoflush makes each println reach the buffer at once, which await() needs because it polls
     * while server threads keep printing; UTF-8 matches the decoding used in run() and since(), so
     * char indexes stay consistent.
     */
    @BeforeEach
    void captureConsole() { System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8)); }

    @AfterEach
    void stopServer() throws Exception {
        // Stopping before stdout is restored means the shutdown output still goes to the buffer.
        HytaleServer.stop();
        System.setOut(stdout);
    }

    @Test
    void firstStartWritesDefaultsAStartClampsAnEditedConfigAndStopSavesPlayers() throws Exception {
        // Starts directly rather than through start(), so the plug-in writes its defaults and no
        // setting is overridden.
        HytaleServer.start(dir, PLUGIN);
        run("join Alice");
        // Stopping is what the next two checks need: the config written on first start and Alice's
        // data saved on shutdown.
        HytaleServer.stop();
        assertEquals(34, JsonParser.parseString(Files.readString(config())).getAsJsonObject().getAsJsonObject("companionTypes").size());
        assertTrue(Files.exists(dataFile("Alice")));

        // start() now finds the config and applies the overrides; the checks expect 0 active and
        // -3 slots to be raised to 1, and a teleport distance of 2 to be raised to 10.
        start("maxActiveCompanions", "0", "defaultSlots", "-3", "followTeleportDistance", "2");
        recruit("Bob", "Trork_Hunter");
        run("Bob /gc status");
        await("\\[Bob\\] Slots: 1/1");
        await("\\[Bob\\] Active: 1/1");
        // Bob moves 7 blocks along x, and the 400 ms wait covers several follow checks at the 100
        // ms interval set by start(). No teleport is expected because 7 is under the clamped 10.
        // The trailing space after the id keeps, for example, #12 from matching #123.
        run("move Bob 7 64 0", "wait 400");
        assertFalse(since().contains("teleport #" + companionId + " "), "followTeleportDistance is clamped to 10");
    }

    @Test
    void gcCommandsAndTheirRefusals() throws Exception {
        start();
        run("join Alice", "Alice /gc list");
        await("\\[Alice\\] You have no companions");
        recruit("Alice", "Kweebec_Elder");
        // Bob joins now so that he is online for the transfer checks further down.
        run("join Bob", "Alice /gc list", "Alice /gc status");
        await("\\[Alice\\]   Kweebec_1 \\(Kweebec\\) \\[ACTIVE\\]");
        await("\\[Alice\\] Active: 1/3");
        run("Alice /gc call Kweebec_1", "Alice /gc call Nobody", "Alice /gc call");
        await("'Kweebec_1' is already active!");
        await("'Nobody' not found! Use /gc list");
        await("Usage: /gc call <name>");
        // A lowercase name is expected to match Kweebec_1, and the removal is checked against the
        // id of the companion that recruit() spawned.
        run("Alice /gc dismiss kweebec_1");
        await("remove #" + companionId + " FenmenexCompanion_Kweebec");
        // The call spawns a new entity with a new id from the global counter, so the pattern uses
        // \d+; companionId keeps the old id.
        run("Alice /gc dismiss Kweebec_1", "Alice /gc call Kweebec_1");
        await("'Kweebec_1' is not active!");
        await("spawn #\\d+ FenmenexCompanion_Kweebec");

        run("Alice /gc transfer Kweebec_1 Alice", "Alice /gc transfer Kweebec_1 Carol", "Alice /gc admin slots Bob 0");
        await("You can't transfer a companion to yourself!");
        await("Player 'Carol' not found \\(must be online\\)!");
        await("\\[Alice\\] You do not have permission to use /gc admin slots");
        // "op" grants Alice every permission. 101 is out of the 0..100 range, "many" is not a
        // number, 0 is accepted, and a bare /gc admin prints its help.
        run("op Alice", "Alice /gc admin slots Bob 101", "Alice /gc admin slots Bob many", "Alice /gc admin slots Bob 0", "Alice /gc admin");
        await("Slots must be between 0 and 100!");
        await("Usage: /gc admin slots <player> <amount>");
        await("\\[Bob\\] Your companion slots have been set to 0");
        await("\\[Alice\\] /gc admin slots <player> <amount> - Set companion slots");
        run("Alice /gc transfer Kweebec_1 Bob");
        await("Bob has no free companion slots! \\(0/0\\)");
        // The lowercase target name is expected to find Bob. await() only searches since this run,
        // so the removal matched next cannot be the one already seen above.
        run("Alice /gc admin slots Bob 2", "Alice /gc transfer Kweebec_1 bob", "Bob /gc list");
        await("remove #\\d+ FenmenexCompanion_Kweebec");
        await("\\[Bob\\] Alice transferred companion 'Kweebec_1' to you!");
        await("\\[Bob\\]   Kweebec_1 \\(Kweebec\\) \\[IDLE\\]");
        run("Bob /gc call Kweebec_1", "Bob /gc release Kweebec_1", "Bob /gc release Kweebec_1");
        await("remove #\\d+ FenmenexCompanion_Kweebec");
        await("\\[Bob\\] Companion 'Kweebec_1' released. Slot freed.");
        await("\\[Bob\\] Companion 'Kweebec_1' not found!");
    }

    @Test
    void recruitWithTheSwordTurnsTheWildNpcIntoACompanion() throws Exception {
        // The 1 ms interval replaces the 100 that start() writes, because the settings are applied
        // after it. Follow ticks then run as often as possible, so a tick racing the recruit would
        // show up as a second companion.
        start("followCheckIntervalMs", "1");
        recruit("Alice", "Trork_Hunter");
        await("hit on #" + wildId + " Trork_Hunter cancelled");
        await("remove #" + wildId + " Trork_Hunter");
        run("wait 200", "ls");
        // The companion is expected to spawn at full 200 health, at y 64, and locked onto its
        // owner.
        await("#" + companionId + " FenmenexCompanion_Trork \\(Trork_Hunter\\) in default at \\S+ 64.00 \\S+ health 200.0/200.0 target #\\d+ Alice");
        // Only ls prints a name followed by " (", so this counts companion entities. One match
        // splits the text into 2 parts, which gives 1.
        assertEquals(1, since().split("FenmenexCompanion_Trork \\(").length - 1, "no follow tick spawns a second copy meanwhile");
        // The data file already holds the new companion before any stop, so it is saved on
        // recruit.
        assertTrue(Files.readString(dataFile("Alice")).contains("\"name\": \"Trork_1\""));

        int chicken = spawn("Chicken");
        run("hit Alice " + chicken);
        await("This NPC \\(Chicken\\) cannot be recruited!");
        // A refused recruit does not cancel the hit, so the plain 10 damage from a hit line with
        // no amount takes the chicken to 90.
        await("hit on #" + chicken + " Chicken for 10.0, health 90.0");
        int wolf = spawn("Wolf_Black");
        // Bob holds no sword, so his hit on the wolf only does damage and nothing is recruited.
        run("join Bob", "hit Bob " + wolf);
        await("hit on #" + wolf + " Wolf_Black for 10.0, health 90.0");
    }

    @Test
    void rolesMapToTypesByNameByPrefixAndWithoutDungeonOrTemple() throws Exception {
        // Ten slots and ten active places let all four cases below be recruited without hitting a
        // limit.
        start("defaultSlots", "10", "maxActiveCompanions", "10");
        run("join Alice", "give Alice Weapon_Sword_Fenmenex");
        // Each pair is a role and the name it is expected to get. The number counts Alice's
        // companions of any type, 1 to 4, and the role's leading word decides the type once
        // Dungeon_ and Temple_ prefixes are dropped: Wolf_Trork_Hunter becomes Wolf.
        String[][] cases = {{"Trork_Hunter_Elite", "Trork_1"}, {"Dungeon_Trork_Hunter", "Trork_2"},
                {"Temple_Dungeon_Skeleton_Archer", "Skeleton_3"}, {"Wolf_Trork_Hunter", "Wolf_4"}};
        for (String[] c : cases) {
            run("hit Alice " + spawn(c[0]));
            // The message shows the role with spaces for underscores. The role goes into the regex
            // unescaped, which is fine because these roles contain only letters and underscores.
            await("Recruited " + c[0].replace("_", " ") + " as companion '" + c[1] + "'!");
        }
        run("hit Alice " + spawn("Temple_Chicken"));
        // Temple_Chicken is still refused once its prefix is dropped, because Chicken has no type.
        await("This NPC \\(Temple_Chicken\\) cannot be recruited!");
    }

    @Test
    void slotAndActiveLimitsRefuseARecruitAndOnlyARecruitTakesASword() throws Exception {
        start("defaultSlots", "2", "maxActiveCompanions", "1", "swordConsumeOnUse", "true");
        // Each give of the same item to the active slot adds one to the stack, so Alice holds 3
        // swords.
        run("join Alice", "give Alice Weapon_Sword_Fenmenex", "give Alice Weapon_Sword_Fenmenex", "give Alice Weapon_Sword_Fenmenex");
        int first = spawn("Goblin_Miner");
        int second = spawn("Goblin_Thief");
        run("hit Alice " + first, "hit Alice " + second);
        await("Recruited Goblin Miner as companion 'Goblin_1'!");
        await("Max active companions reached! \\(1\\) Dismiss one first.");
        await("hit on #" + second + " Goblin_Thief cancelled");
        // The dismiss frees the one active place, so the second goblin can now be recruited, while
        // the Duke hits the 2-slot limit. Ls then expects 3 - 2 = 1 sword left, which shows that
        // neither refused hit used up a sword.
        run("Alice /gc dismiss Goblin_1", "hit Alice " + second, "hit Alice " + spawn("Goblin_Duke"), "ls");
        await("Recruited Goblin Thief as companion 'Goblin_2'!");
        await("No free companion slots! \\(2/2\\)");
        await("Alice in default at .* holds Weapon_Sword_Fenmenex x1");
    }

    @Test
    void companionFollowsItsOwnerChangesWorldWithHerAndGhostsAreSwept() throws Exception {
        start();
        recruit("Alice", "Feran_Cub");
        run("move Alice 80 64 0");
        // The follower is expected at the owner's x and y with z shifted by 3.5.
        await("teleport #" + companionId + " FenmenexCompanion_Feran to 80.00 64.00 3.50");
        // An entity spawned straight under a companion role name, with no owner, is expected to be
        // removed from the world when the owner changes world.
        int ghost = spawn("FenmenexCompanion_Wolf");
        run("move Alice 0 64 0 other");
        await("remove #" + companionId + " FenmenexCompanion_Feran from default");
        await("spawn #\\d+ FenmenexCompanion_Feran in other");
        await("remove #" + ghost + " FenmenexCompanion_Wolf from default");
    }

    @Test
    void companionFightsWhoeverHitsItsOwnerOrItselfAndWhomItsOwnerHits() throws Exception {
        // A 1 s combat timeout lets the 1500 ms waits below outlast it, and attacks come every 300
        // ms.
        start("combatTimeoutSeconds", "1", "companionAttackIntervalMs", "300");
        recruit("Bob", "Hyena");
        // The companion is put one block from where the skeleton spawns, at x 6.
        run("move " + companionId + " 5 64 0");
        int skeleton = spawn("Skeleton_Fighter", "6 64 0");
        run("hit " + skeleton + " Bob");
        await("hit on #" + skeleton + " Skeleton_Fighter for 15.0, health 85.0");
        // The hit effect is expected at the skeleton's position raised by 1 in y, and is sent to
        // the owner as packets.
        await("\\[Bob packet\\] SpawnParticleSystem\\[particleSystemId=Impact_Sword_Basic, position=Position\\[x=6.0, y=65.0, z=0.0\\]");
        await("\\[Bob packet\\] PlaySoundEvent3D");
        // After the 1 s timeout the companion has no enemy and locks back onto its owner.
        run("wait 1500", "ls");
        await("#" + companionId + " FenmenexCompanion_Hyena .* target #\\d+ Bob");

        int goblin = spawn("Goblin_Scrapper", "4 64 0");
        // Something that hits the companion itself becomes its target.
        run("hit " + goblin + " " + companionId, "ls");
        await("#" + companionId + " FenmenexCompanion_Hyena .* target #" + goblin + " Goblin_Scrapper");
        await("hit on #" + goblin + " Goblin_Scrapper for 15.0");
        run("wait 1500", "hit Bob " + skeleton, "ls");
        await("#" + companionId + " FenmenexCompanion_Hyena .* target #" + skeleton + " Skeleton_Fighter");
        // Bob hitting his own companion must not turn it against him; the skeleton stays the
        // target.
        run("hit Bob " + companionId, "ls");
        await("#" + companionId + " FenmenexCompanion_Hyena .* target #" + skeleton + " Skeleton_Fighter");
    }

    @Test
    void aFallenCompanionIsRemovedAndWaitsOutItsCooldown() throws Exception {
        start("deathCooldownSeconds", "90");
        recruit("Alice", "Bear_Grizzly");
        // 500 damage is far above the bear's health, so the companion falls.
        run("hit Alice " + companionId + " 500");
        // 90 seconds is shown as whole minutes, which gives 1.
        await("\\[Alice\\] Your companion Bear_1 has fallen! Cooldown: 1 min.");
        await("remove #" + companionId + " FenmenexCompanion_Bear");
        run("Alice /gc list", "Alice /gc status", "Alice /gc call Bear_1", "Alice /gc");
        // 89 s, because some time passes between the death and these commands and the remainder is
        // shown in whole seconds.
        await("\\[Alice\\]   Bear_1 \\(Bear\\) \\[DEAD - 89s\\]");
        await("\\[Alice\\]   Bear_1: 89s remaining");
        await("\\[Alice\\] Companion 'Bear_1' is recovering! 89s remaining.");
        // The page shows the same 89 s as minutes and seconds, 1:29.
        await("#StatusLabel.Text = DEAD - Respawn in 1:29");
    }

    @Test
    void activeCompanionsComeBackAfterLeaveJoinAndRestart() throws Exception {
        start();
        recruit("Alice", "Yeti");
        run("leave Alice");
        await("remove #" + companionId + " FenmenexCompanion_Yeti");
        // The companion leaves with its owner, but its saved state stays active, and that is what
        // makes it respawn on the next join.
        assertTrue(Files.readString(dataFile("Alice")).contains("\"isActive\": true"));
        run("join Alice");
        await("spawn #\\d+ FenmenexCompanion_Yeti");
        HytaleServer.stop();
        start();
        run("join Alice");
        await("spawn #\\d+ FenmenexCompanion_Yeti");

        HytaleServer.stop();
        // Keeps only the first 100 chars, which leaves the JSON unreadable; the file must be at
        // least that long.
        String cut = Files.readString(dataFile("Alice")).substring(0, 100);
        Files.writeString(dataFile("Alice"), cut);
        start();
        run("join Alice", "leave Alice");
        // The listing needs the cut file renamed with a .broken ending and not overwritten by the
        // join and leave.
        try (Stream<Path> files = Files.list(dataFile("Alice").getParent())) {
            List<Path> kept = files.filter(p -> p.toString().endsWith(".broken")).toList();
            assertEquals(1, kept.size(), "an unreadable file is kept, not saved over");
            assertEquals(cut, Files.readString(kept.get(0)));
        }
    }

    @Test
    void swordPackIsWrittenAndRegisteredUnlessTheSwordIsCraftable() throws Exception {
        // Relative to the working directory, not the temp folder, so this checks where the pack is
        // written whatever folder the server gets.
        Path pack = Path.of("mods/FenmenexCompanionSword");
        start("swordCraftable", "false");
        await("registered asset pack Fenmenex:FenmenexCompanionSword");
        assertTrue(Files.readString(pack.resolve("manifest.json")).contains("\"Name\":\"FenmenexCompanionSword\""));
        assertTrue(Files.exists(pack.resolve("Server/Item/Items/Weapon/Sword/Weapon_Sword_Fenmenex.json")));
        HytaleServer.stop();
        start("swordCraftable", "true");
        // The pack folder left by the first start must be deleted when the sword is craftable.
        assertFalse(Files.exists(pack));
    }

    @Test
    void companionPageShowsCardsAndItsButtonsAct() throws Exception {
        start("maxActiveCompanions", "1");
        run("join Alice", "Alice /gc");
        await("appendInline #CompanionGrid Group #EmptyMsg");
        recruit("Alice", "Spider");
        run("Alice /gc dismiss Spider_1");
        // Alice still holds the sword, so a second recruit works; the Scorpion is active and the
        // Spider is idle.
        run("hit Alice " + spawn("Scorpion"), "Alice /gc");
        // 2 of 5 slots, so the default config is expected to give 5 slots.
        await("#PageTitle.Text = My Companions  \\(2/5 Slots  \\|  Active: 1/1\\)");
        await("#CompanionGrid\\[0\\] #StatusLabel.Text = IDLE");
        // With the one active place taken, the idle card's action button is expected to say Max
        // Active.
        await("#CompanionGrid\\[0\\] #ActionBtnSlot\\[0\\].TextSpans = Max Active");
        await("#CompanionGrid\\[1\\] #StatusLabel.Text = ACTIVE");
        run("click Alice #CompanionGrid[1] #ActionBtnSlot[0]");
        await("\\[Alice\\] Companion 'Scorpion_2' dismissed.");
        await("#CompanionGrid\\[1\\] #StatusLabel.Text = IDLE");
        run("click Alice #CompanionGrid[0] #ActionBtnSlot[0]");
        await("\\[Alice\\] Companion 'Spider_1' summoned!");
        await("spawn #\\d+ FenmenexCompanion_Spider");
        await("#CompanionGrid\\[0\\] #StatusLabel.Text = ACTIVE");
        // After the release, the list holds one companion, so index 1 points at nothing. The 300
        // ms wait gives any redraw time to appear before the check.
        run("Alice /gc release Scorpion_2", "click Alice #CompanionGrid[1] #ReleaseBtnSlot[0]", "wait 300");
        assertFalse(since().contains("#PageTitle"), "a stale index changes nothing:\n" + since());
        // Spider_1 is now the only card, at index 0.
        run("click Alice #CompanionGrid[0] #ReleaseBtnSlot[0]");
        await("Companion 'Spider_1' released. Slot freed.");
        await("#PageTitle.Text = My Companions  \\(0/5 Slots");
    }

    /**
     * Id of the wild NPC that the last recruit() hit.
     */
    private int wildId;
    /**
     * Id of the companion entity spawned by the last recruit().
     */
    private int companionId;

    /** The player joins with the sword and hits a new NPC of that role; remembers both NPCs' ids. */
    private void recruit(String player, String role) throws Exception {
        // If the player is already online, join only prints an error; the give still runs because
        // the console handles each line on its own.
        run("join " + player, "give " + player + " Weapon_Sword_Fenmenex");
        wildId = spawn(role);
        run("hit " + player + " " + wildId);
        // Waiting for the message first makes sure the companion has spawned before its id is
        // read; the FenmenexCompanion_ prefix keeps the wild NPC's spawn line from matching.
        await("\\[" + player + "\\] Recruited ");
        companionId = Integer.parseInt(await("spawn #(\\d+) FenmenexCompanion_"));
    }

    private int spawn(String role, String... at) throws Exception {
        // The default position is 3 64 0; at[0] is a whole "x y z" string such as "6 64 0".
        run("spawn " + role + " " + (at.length > 0 ? at[0] : "3 64 0"));
        // The space after the role keeps a role from matching a longer one that starts with it.
        return Integer.parseInt(await("spawn #(\\d+) " + role + " "));
    }

    /** Starts the stand-in in the temp folder, after a first start wrote the defaults, with quick ticks and these settings. */
    private void start(String... settings) throws Exception {
        // Only the first call in a test starts and stops once, so that the plug-in writes its
        // default config.
        if (!Files.exists(config())) {
            HytaleServer.start(dir, PLUGIN);
            HytaleServer.stop();
        }
        JsonObject json = JsonParser.parseString(Files.readString(config())).getAsJsonObject();
        // Written before the settings, so a setting may replace it, as the 1 ms test does.
        json.addProperty("followCheckIntervalMs", 100);
        // Settings come as key and value pairs, and each value is parsed as JSON, so "0" becomes a
        // number and "true" a boolean; an odd count throws on the missing value.
        for (int i = 0; i < settings.length; i += 2) json.add(settings[i], JsonParser.parseString(settings[i + 1]));
        Files.writeString(config(), json.toString());
        HytaleServer.start(dir, PLUGIN);
    }

    private Path config() { return dir.resolve("mods/Fenmenex_FenmenexCompanion/config.json"); }

    private Path dataFile(String player) {
        // A name-based (version 3) UUID of the UTF-8 name, the same one HytaleServer.uuid gives a
        // joining player, so the file name can be predicted.
        UUID uuid = UUID.nameUUIDFromBytes(player.getBytes(StandardCharsets.UTF_8));
        return dir.resolve("mods/Fenmenex_FenmenexCompanion/data/" + uuid + ".json");
    }

    private void run(String... lines) {
        // The mark is set once before the batch, so output from every line in it stays visible to
        // since() and await().
        mark = output.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) HytaleServer.console(line);
    }

    private String since() { return output.toString(StandardCharsets.UTF_8).substring(mark); }

    /** Waits for console output since the last run that matches; gives its first group, if any. */
    private String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Polls every 20 ms for up to 5 s, because scheduled tasks may print after console()
        // returns.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Matcher m = pattern.matcher(since());
            // The earliest match since the mark wins.
            if (m.find()) return m.groupCount() > 0 ? m.group(1) : m.group();
        }
        // fail throws, so the null return is never reached.
        fail("no output matching " + regex + " in:\n" + since());
        return null;
    }
}
