/*
 * Tests ReviveConfig, whose settings are static fields shared by both tests. load() reads the
 * global JSON file under the config directory and writes back any missing keys. An unparsable file
 * is first copied aside. bindToWorld switches the static settings to the world's own file under
 * serverconfig, so later edits and save() land there. unbindWorld restores the global values, and
 * resetWorldToGlobalDefaults replaces the world's values with the global ones.
 */
package de.selrivik.better_revive.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReviveConfigTest {
    /**
     * Static, so both tests share one temporary directory and therefore the same global config
     * file.
     */
    @TempDir
    static Path dir;

    /**
     * Points the loader's config directory into the temporary folder before each use, so load()
     * reads and writes only there.
     */
    private static Path configFile() throws Exception {
        FMLPaths.setConfigDir(dir.resolve("config"));
        return FMLPaths.CONFIGDIR.get().resolve("better_revive.json");
    }

    @Test
    void loadFillsMissingKeysAndBacksUpACorruptFile() throws Exception {
        Path file = configFile();
        // The file holds only two keys. load() must keep them and fill in every other key with its
        // default, for example graveDurationSeconds 180.
        Files.writeString(file, "{\"cooldownSeconds\": 42, \"diagnosticTestMode\": true}");
        ReviveConfig.load();
        assertEquals(42, ReviveConfig.cooldownSeconds);
        assertTrue(ReviveConfig.isDiagnosticTestModeEnabled());
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(180, saved.get("graveDurationSeconds").getAsInt());
        assertTrue(saved.has("manualRevive") && saved.has("finalDamageTypes"));

        // After this unparsable content is copied aside with a ".broken-" suffix, the rewritten
        // file still holds 42, the value from the previous good load.
        Files.writeString(file, "{ not json");
        ReviveConfig.load();
        try (var files = Files.list(file.getParent())) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("better_revive.json.broken-")));
        }
        assertEquals(42, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("cooldownSeconds").getAsInt());
        ReviveConfigSnapshot snapshot = ReviveConfig.snapshot();
        // Sanitizing the loaded snapshot changes nothing, so every loaded value is already within
        // range.
        assertEquals(snapshot, snapshot.sanitized());
    }

    @Test
    void aWorldKeepsItsOwnSettingsUntilReset() throws Exception {
        // An empty object leaves every global setting at its default, which the assertions below
        // use, for example a 60-second cooldown and no final dimensions.
        Files.writeString(configFile(), "{}");
        ReviveConfig.load();
        MinecraftServer server = new MinecraftServer(dir.resolve("world"),
                new RegistryAccess.ImmutableRegistryAccess(BuiltInRegistries.all()), true);
        ReviveConfig.bindToWorld(server);
        ReviveConfig.cooldownSeconds = 5;
        ReviveConfig.finalDimensions = List.of("minecraft:the_end");
        ReviveConfig.manualRevive = ReviveConfig.manualRevive.withRequiredHits(9);
        ReviveConfig.save();
        // Unbinding brings back the global values, even though the world's edits were saved.
        ReviveConfig.unbindWorld();
        assertEquals(60, ReviveConfig.cooldownSeconds);
        assertEquals(List.of(), ReviveConfig.finalDimensions);

        // Rebinding rereads the world file, so all three edits come back, including the nested
        // manual-revive field.
        ReviveConfig.bindToWorld(server);
        assertEquals(5, ReviveConfig.cooldownSeconds);
        assertEquals(List.of("minecraft:the_end"), ReviveConfig.finalDimensions);
        assertEquals(9, ReviveConfig.manualRevive.requiredHits());
        assertTrue(Files.exists(dir.resolve("world/serverconfig/better_revive.json")));

        // The reset must survive an unbind and a rebind: the world then reads the global cooldown,
        // the default hit count and diagnostic mode off.
        ReviveConfig.resetWorldToGlobalDefaults();
        ReviveConfig.unbindWorld();
        ReviveConfig.bindToWorld(server);
        assertEquals(60, ReviveConfig.cooldownSeconds);
        assertEquals(ManualReviveConfig.DEFAULT.requiredHits(), ReviveConfig.manualRevive.requiredHits());
        assertFalse(ReviveConfig.isDiagnosticTestModeEnabled());
    }
}
