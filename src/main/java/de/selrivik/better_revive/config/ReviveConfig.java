package de.selrivik.better_revive.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.util.BetterReviveDataVersions;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Static settings stored as pretty-printed JSON in better_revive.json in the config directory.
 * While a world is bound, the active values come from and are saved to that world's own copy in
 * serverconfig/better_revive.json, which is seeded from the global file.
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
    public static int collectionDurationSeconds = 300;
    public static int reviveOfferDurationSeconds = 30;
    public static List<String> finalDamageTypes = List.of();
    public static List<String> finalDimensions = List.of();
    public static boolean belowWorldDeathsAreFinal = false;
    public static ManualReviveConfig manualRevive = ManualReviveConfig.DEFAULT;
    /** Set only by editing the global config file; never written by the admin menu. */
    private static boolean diagnosticTestMode = false;
    /** The global file's values, restored when the world is unbound. */
    private static Data globalData = new Data();
    private static File worldConfigFile;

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
        int collectionDurationSeconds = 300;
        int reviveOfferDurationSeconds = 30;
        List<String> finalDamageTypes = List.of();
        List<String> finalDimensions = List.of();
        boolean belowWorldDeathsAreFinal = false;
        JsonElement manualRevive;
        /** Only in the global file; null (omitted) in a world's copy. */
        Boolean diagnosticTestMode;
        int dataVersion = BetterReviveDataVersions.WORLD_CONFIG;
    }

    public static void load() {
        try {
            if (CONFIG_FILE.exists()) {
                // Gson returns null for an empty file. The resulting NullPointerException is
                // handled like a parse error by the catch below.
                Data data = read(CONFIG_FILE);
                diagnosticTestMode = Boolean.TRUE.equals(data.diagnosticTestMode);
                apply(data);
                BetterRevive.LOGGER.info("Config loaded: Cooldown={}s, GraveDuration={}s, XP={}%, ForceLoadChunks={}, TextUpdateTicks={}, DebugLogging={}",
                        cooldownSeconds, graveDurationSeconds, xpPercentage, forceLoadGraveChunks, graveTextUpdateIntervalTicks, debugLogging);
                // Always save back to fill in missing keys with defaults
                saveGlobal();
            } else {
                saveGlobal();
            }
        } catch (Exception e) {
            BetterRevive.LOGGER.error("Error loading config: ", e);
            // The backup must run before save, which overwrites the broken file with the current
            // values, usually the defaults.
            backupCorruptConfig(CONFIG_FILE);
            saveGlobal();
        }
    }

    private static Data read(File file) throws Exception {
        try (FileReader reader = new FileReader(file)) {
            return GSON.fromJson(reader, Data.class);
        }
    }

    private static void apply(Data data) {
        // Loaded values are not range-checked, except for the text interval.
        cooldownSeconds = data.cooldownSeconds;
        graveDurationSeconds = data.graveDurationSeconds;
        xpPercentage = data.xpPercentage;
        forceLoadGraveChunks = data.forceLoadGraveChunks;
        // Clamped to at least 1, so 0 or -5 becomes 1.
        graveTextUpdateIntervalTicks = Math.max(1, data.graveTextUpdateIntervalTicks);
        debugLogging = data.debugLogging;
        collectionDurationSeconds = data.collectionDurationSeconds;
        reviveOfferDurationSeconds = data.reviveOfferDurationSeconds;
        finalDamageTypes = data.finalDamageTypes == null ? List.of() : List.copyOf(data.finalDamageTypes);
        finalDimensions = data.finalDimensions == null ? List.of() : List.copyOf(data.finalDimensions);
        belowWorldDeathsAreFinal = data.belowWorldDeathsAreFinal;
        manualRevive = data.manualRevive == null ? ManualReviveConfig.DEFAULT
                : ManualReviveConfig.CODEC.parse(JsonOps.INSTANCE, data.manualRevive).getOrThrow().sanitized();
    }

    private static void backupCorruptConfig(File file) {
        if (!file.exists()) return;
        // The millisecond timestamp keeps each broken file as a separate backup.
        File backup = new File(file.getParentFile(), "better_revive.json.broken-" + System.currentTimeMillis());
        try {
            Files.copy(file.toPath(), backup.toPath());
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
        if (worldConfigFile != null) {
            write(worldConfigFile, current());
        } else {
            saveGlobal();
        }
    }

    private static void saveGlobal() {
        globalData = current();
        globalData.diagnosticTestMode = diagnosticTestMode;
        write(CONFIG_FILE, globalData);
    }

    private static Data current() {
        Data data = new Data();
        data.cooldownSeconds = cooldownSeconds;
        data.graveDurationSeconds = graveDurationSeconds;
        data.xpPercentage = xpPercentage;
        data.forceLoadGraveChunks = forceLoadGraveChunks;
        data.graveTextUpdateIntervalTicks = graveTextUpdateIntervalTicks;
        data.debugLogging = debugLogging;
        data.collectionDurationSeconds = collectionDurationSeconds;
        data.reviveOfferDurationSeconds = reviveOfferDurationSeconds;
        data.finalDamageTypes = finalDamageTypes;
        data.finalDimensions = finalDimensions;
        data.belowWorldDeathsAreFinal = belowWorldDeathsAreFinal;
        data.manualRevive = ManualReviveConfig.CODEC.encodeStart(JsonOps.INSTANCE, manualRevive).getOrThrow();
        return data;
    }

    private static void write(File file, Data data) {
        try {
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            BetterRevive.LOGGER.error("Error saving config: ", e);
        }
    }

    /** Loads the world's own copy, creating it from the global values when the world has none. */
    public static void bindToWorld(MinecraftServer server) {
        File file = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve("better_revive.json").toFile();
        worldConfigFile = file;
        try {
            apply(file.exists() ? read(file) : globalData);
        } catch (Exception e) {
            BetterRevive.LOGGER.error("Error loading world config: ", e);
            backupCorruptConfig(file);
            apply(globalData);
        }
        save();
    }

    /** Back to the global values; later saves go to the global file again. */
    public static void unbindWorld() {
        worldConfigFile = null;
        apply(globalData);
    }

    /** Replaces the bound world's copy with the global values and saves it. */
    public static void resetWorldToGlobalDefaults() {
        apply(globalData);
        save();
    }

    public static boolean isDiagnosticTestModeEnabled() {
        return diagnosticTestMode;
    }

    public static ReviveConfigSnapshot snapshot() {
        return new ReviveConfigSnapshot(cooldownSeconds, graveDurationSeconds, collectionDurationSeconds, xpPercentage,
                forceLoadGraveChunks, graveTextUpdateIntervalTicks, reviveOfferDurationSeconds, finalDamageTypes,
                finalDimensions, belowWorldDeathsAreFinal, manualRevive);
    }
}
