/*
 * Runs /betterrevive through the server's command dispatcher and sends the admin menu's actions as
 * packets from a player's client. Results are read from chat lines, from the packets queued per
 * player, from the saved config file and from the test suite's JSON reports. Each test gets a
 * fresh server and world, with diagnostic test mode set in a shared config folder, plus an
 * operator "admin" at level 2 and a plain "player" at level 0. Action results show only after a
 * server tick, and config changes reach clients as a ConfigSyncPayload a few ticks later.
 */
package de.selrivik.better_revive.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.network.ModNetworking;
import de.selrivik.better_revive.network.ModNetworking.AdminMenuActionPayload.Action;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /betterrevive typed as the game runs commands, the admin menu's actions arriving as packets, and the test suite. */
class BetterReviveCommandTest {
    @TempDir
    static Path dir;
    /**
     * A new folder for each test, named from System.nanoTime, so saved config and reports start
     * empty for every test.
     */
    private Path world;
    private MinecraftServer server;
    private ServerPlayer admin;
    private ServerPlayer player;

    @BeforeEach
    void start() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Every server in this class starts with diagnosticTestMode set to true.
        Files.writeString(dir.resolve("config/better_revive.json"), "{\"diagnosticTestMode\": true}");
        world = dir.resolve("world" + System.nanoTime());
        server = Main.startServer(world, dir.resolve("config"), false);
        admin = Main.join(server, "admin", 2);
        player = Main.join(server, "player", 0);
        server.tick();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs the typed command as the player and returns the chat lines it answered with. */
    private List<String> run(ServerPlayer as, String command) {
        // Only lines added after this count are returned, so earlier chat never leaks into an
        // answer.
        int before = as.getSystemMessages().size();
        server.getCommands().performPrefixedCommand(as.createCommandSourceStack(), command);
        List<Component> chat = as.getSystemMessages();
        return chat.subList(before, chat.size()).stream().map(Component::getString).toList();
    }

    private static Object lastSent(ServerPlayer to, int back) {
        List<Object> sent = SimpleChannel.sentTo(to.getUUID());
        // back 0 is the latest packet and 1 the one before it.
        return sent.get(sent.size() - 1 - back);
    }

    /** One admin action from the player's client; the server takes one per 200 ms per player. Returns the chat answer. */
    private String act(ServerPlayer from, Action action, int n, int n2, int n3, boolean flag, String id) throws Exception {
        // 210 ms clears the 200 ms per-player limit since the previous action.
        Thread.sleep(210);
        int before = from.getSystemMessages().size();
        // Routes sendToServer as if it came from this player; the route is cleared right after, so
        // no later send goes out as them.
        SimpleChannel.connectLocalClient(server, from.getUUID());
        ModNetworking.sendToServer(new ModNetworking.AdminMenuActionPayload(action, n, n2, n3, 50, flag, id));
        SimpleChannel.connectLocalClient(null, null);
        server.tick();
        List<Component> chat = from.getSystemMessages();
        // An empty string means the action gave no chat answer.
        return chat.size() == before ? "" : chat.get(chat.size() - 1).getString();
    }

    private String act(Action action, int n, String id) throws Exception {
        return act(admin, action, n, 0, 0, false, id);
    }

    private JsonObject report(String reason) throws Exception {
        // Reports are matched by their reason field, not by file name; an assertion error follows
        // if none matches.
        try (Stream<Path> files = Files.list(world.resolve("better_revive-test-reports"))) {
            for (Path file : files.toList()) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (json.get("reason").getAsString().equals(reason)) {
                    return json;
                }
            }
        }
        throw new AssertionError("no report with reason " + reason);
    }

    @Test
    void theMenuCommandOpensTheAdminMenuForOperatorPlayersOnly() {
        run(admin, "/betterrevive menu");
        // The menu command sends the config first and then the menu payload, which lists
        // registered damage types, dimensions (sorted and comma-joined) and the effects that may
        // be configured.
        assertInstanceOf(ModNetworking.ConfigSyncPayload.class, lastSent(admin, 1));
        ModNetworking.OpenAdminMenuPayload menu = assertInstanceOf(ModNetworking.OpenAdminMenuPayload.class, lastSent(admin, 0));
        assertTrue(menu.availableDamageTypes().contains("minecraft:lava"));
        assertEquals("minecraft:overworld,minecraft:the_end,minecraft:the_nether", menu.availableDimensions());
        assertTrue(menu.availableManualEffects().contains("minecraft:poison") && !menu.availableManualEffects().contains("minecraft:speed"));
        int sent = SimpleChannel.sentTo(admin.getUUID()).size();
        run(admin, "/betterrevive");
        // Bare /betterrevive also sends exactly these two packets.
        assertEquals(sent + 2, SimpleChannel.sentTo(admin.getUUID()).size());

        assertTrue(run(player, "/betterrevive").get(0).startsWith("Unknown or incomplete command"));
        // A level 0 player does not see the command at all, while the console gets an answer line
        // containing "player".
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "/betterrevive");
        assertTrue(server.getConsoleMessages().get(server.getConsoleMessages().size() - 1).getString().contains("player"));
    }

    @Test
    void numberActionsAreCheckedSavedAndResynced() throws Exception {
        // Non-operators are refused before any range check.
        assertEquals("You need operator rights for this.", act(player, Action.SET_XP, 50, 0, 0, false, ""));
        assertEquals("Enter a whole number from 0 to 100.", act(Action.SET_XP, 101, ""));
        assertEquals("Enter a whole number from 1 to 20.", act(Action.SET_MANUAL_HITS, 0, ""));
        assertEquals("Enter a whole number from 120 to 300.", act(admin, Action.SET_MANUAL_DIFFICULTY, 120, 10, 100, true, ""));
        // All four rejected actions leave the XP setting at its default of 100.
        assertEquals(100, ReviveConfig.xpPercentage);

        act(Action.SET_XP, 50, "");
        act(Action.SET_MANUAL_HITS, 9, "");
        // Accepted values are written to the world's serverconfig file, with manual revive values
        // nested under "manualRevive".
        JsonObject saved = JsonParser.parseString(Files.readString(world.resolve("serverconfig/better_revive.json"))).getAsJsonObject();
        assertEquals(50, saved.get("xpPercentage").getAsInt());
        assertEquals(9, saved.getAsJsonObject("manualRevive").get("requiredHits").getAsInt());
        // The resync to players lands within these five ticks.
        for (int i = 0; i < 5; i++) {
            server.tick();
        }
        ModNetworking.ConfigSyncPayload sync = assertInstanceOf(ModNetworking.ConfigSyncPayload.class, lastSent(player, 0));
        assertEquals(50, sync.xpPercentage());
        assertEquals(9, sync.manualRequiredHits());

        assertEquals("Config reset to defaults.", act(Action.RESET_CONFIG, 0, ""));
        for (int i = 0; i < 5; i++) {
            server.tick();
        }
        assertEquals(100, ((ModNetworking.ConfigSyncPayload) lastSent(player, 0)).xpPercentage());
    }

    @Test
    void ruleAndEffectActionsTakeRegisteredIdsOnly() throws Exception {
        act(Action.ADD_DAMAGE_TYPE, 0, "lava");
        // The short id "lava" resolves to minecraft:lava, and adding it again leaves a single
        // entry, as the list check below shows.
        act(Action.ADD_DAMAGE_TYPE, 0, "minecraft:lava");
        assertEquals("Invalid id: minecraft:nope", act(Action.ADD_DAMAGE_TYPE, 0, "minecraft:nope"));
        assertEquals("Invalid id: minecraft:the_moon", act(Action.ADD_DIMENSION, 0, "minecraft:the_moon"));
        act(Action.ADD_DIMENSION, 0, "minecraft:overworld");
        assertEquals(List.of("minecraft:lava"), ReviveConfig.finalDamageTypes);
        assertEquals(List.of("minecraft:overworld"), ReviveConfig.finalDimensions);
        // Removal also accepts the short form.
        act(Action.REMOVE_DAMAGE_TYPE, 0, "lava");
        assertEquals(List.of(), ReviveConfig.finalDamageTypes);

        // minecraft:speed is refused, which matches its absence from the menu's effect list;
        // "poison" is stored as minecraft:poison.
        assertEquals("Unknown effect: minecraft:speed", act(admin, Action.UPSERT_MANUAL_EFFECT, 30, 1, 0, false, "minecraft:speed"));
        act(admin, Action.UPSERT_MANUAL_EFFECT, 30, 1, 0, false, "poison");
        assertTrue(ReviveConfig.manualRevive.effects().stream().anyMatch(e -> e.effectId().equals("minecraft:poison")));
        // No graves, collections or downed players exist yet in this fresh world.
        assertTrue(act(Action.SHOW_INFO, 0, "").startsWith("Graves: 0, collections: 0, downed: 0"));
    }

    @Test
    void theOwnersTestSuiteRunsOverTheTicksAndWritesItsReport() throws Exception {
        // Only the level 4 owner may run the suite; the level 2 admin gets an unknown command.
        ServerPlayer owner = Main.join(server, "owner", 4);
        assertTrue(run(admin, "/betterrevive test").get(0).startsWith("Unknown or incomplete command"));
        assertEquals(List.of("Better Revive test started.", "Stay online and do not move until the test ends.",
                "Phase 1/6: Preflight"), run(owner, "/betterrevive test"));
        assertTrue(run(owner, "/betterrevive test status").get(0).startsWith("Passed: "));
        // 100 ticks are enough for all six phases to finish and write the "complete" report.
        for (int i = 0; i < 100; i++) {
            server.tick();
        }
        JsonObject complete = report("complete");
        // issue 8: the suite finds the resources it checks on the class path
        assertTrue(complete.getAsJsonArray("checks").asList().stream().map(JsonElement::getAsJsonObject)
                .anyMatch(c -> c.get("check").getAsString().equals("critical_assets") && c.get("passed").getAsBoolean()));
        assertTrue(complete.get("successful").getAsBoolean(), complete.toString());
        // Once the report is written, the suite is no longer running.
        assertEquals(List.of("No test is running."), run(owner, "/betterrevive test status"));
        run(owner, "/betterrevive test");
        // Stopping a fresh run prints the report path on its second line and writes a report with
        // reason "stopped" that is marked aborted.
        assertTrue(run(owner, "/betterrevive test stop").get(1).startsWith("Report: "));
        assertTrue(report("stopped").get("aborted").getAsBoolean());
    }
}
