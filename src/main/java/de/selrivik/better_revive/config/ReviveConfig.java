package de.selrivik.better_revive.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.selrivik.better_revive.BetterRevive;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Static settings stored as pretty-printed JSON in better_revive.json in the config directory.
 */
public class ReviveConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(FMLPaths.CONFIGDIR.get().toFile(), "better_revive.json");

    public static int cooldownSeconds = 60;
    public static int graveDurationSeconds = 180;
    public static int xpPercentage = 100;
    /** When true, grave chunks are force-loaded. */
    public static boolean forceLoadGraveChunks = false;
    /** Interval in ticks for updating the grave hologram text (at least 1). */
    public static int graveTextUpdateIntervalTicks = 20;
    /** Enables additional debug logging. */
    public static boolean debugLogging = false;

    /**
     * Mirrors the static fields with the same defaults. Gson keeps these initial values for keys
     * missing from the file.
     */
    private static class Data {
        int cooldownSeconds = 60;
        int graveDurationSeconds = 180;
        int xpPercentage = 100;
        boolean forceLoadGraveChunks = false;
        int graveTextUpdateIntervalTicks = 20;
        boolean debugLogging = false;
    }

    public static void load() {
        try {
            if (CONFIG_FILE.exists()) {
                // Gson returns null for an empty file. The resulting NullPointerException is
                // handled like a parse error by the catch below.
                Data data = GSON.fromJson(new FileReader(CONFIG_FILE), Data.class);
                // Loaded values are not range-checked, except for the text interval.
                cooldownSeconds = data.cooldownSeconds;
                graveDurationSeconds = data.graveDurationSeconds;
                xpPercentage = data.xpPercentage;
                forceLoadGraveChunks = data.forceLoadGraveChunks;
                // Clamped to at least 1, so 0 or -5 becomes 1.
                graveTextUpdateIntervalTicks = Math.max(1, data.graveTextUpdateIntervalTicks);
                debugLogging = data.debugLogging;
                BetterRevive.LOGGER.info("Config loaded: Cooldown={}s, GraveDuration={}s, XP={}%, ForceLoadChunks={}, TextUpdateTicks={}, DebugLogging={}",
                        cooldownSeconds, graveDurationSeconds, xpPercentage, forceLoadGraveChunks, graveTextUpdateIntervalTicks, debugLogging);
                // Always save back to fill in missing keys with defaults
                save();
            } else {
                save();
            }
        } catch (Exception e) {
            BetterRevive.LOGGER.error("Error loading config: ", e);
            // The backup must run before save, which overwrites the broken file with the current
            // values, usually the defaults.
            backupCorruptConfig();
            save();
        }
    }

    private static void backupCorruptConfig() {
        if (!CONFIG_FILE.exists()) return;
        // The millisecond timestamp keeps each broken file as a separate backup.
        File backup = new File(CONFIG_FILE.getParentFile(), "better_revive.json.broken-" + System.currentTimeMillis());
        try {
            Files.copy(CONFIG_FILE.toPath(), backup.toPath());
            BetterRevive.LOGGER.warn("Corrupt config backed up to {}", backup.getName());
        } catch (Exception ignored) {
            // suppress errors when backing up corrupt config
        }
    }

    /**
     * Errors are logged, not thrown, so callers such as the set commands still report success when
     * writing fails.
     */
    public static void save() {
        try {
            Data data = new Data();
            data.cooldownSeconds = cooldownSeconds;
            data.graveDurationSeconds = graveDurationSeconds;
            data.xpPercentage = xpPercentage;
            data.forceLoadGraveChunks = forceLoadGraveChunks;
            data.graveTextUpdateIntervalTicks = graveTextUpdateIntervalTicks;
            data.debugLogging = debugLogging;
            FileWriter writer = new FileWriter(CONFIG_FILE);
            GSON.toJson(data, writer);
            writer.close();
        } catch (Exception e) {
            BetterRevive.LOGGER.error("Error saving config: ", e);
        }
    }
}
