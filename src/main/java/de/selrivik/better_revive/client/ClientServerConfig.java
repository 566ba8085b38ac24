/*
 * Holds the last ConfigSyncPayload received from the server and exposes its fields as string
 * lists, effect configs and a sanitized difficulty. update and reset both increment a revision
 * counter, so a caller holding an older revision number can tell the config was replaced. Before
 * the first sync or after a reset, the list accessors parse an empty string, and the difficulty
 * falls back to ManualReviveDifficultyConfig.DEFAULT.
 */
package de.selrivik.better_revive.client;

import de.selrivik.better_revive.config.ManualReviveDifficultyConfig;
import de.selrivik.better_revive.config.ManualReviveEffectConfig;
import de.selrivik.better_revive.network.ModNetworking;

import java.util.List;

/** Zuletzt vom Server synchronisierte Einstellungen. */
public final class ClientServerConfig {
    private static ModNetworking.ConfigSyncPayload current;
    /**
     * Also increases on reset, not only on a new payload.
     */
    private static long revision;

    private ClientServerConfig() {}

    public static void update(ModNetworking.ConfigSyncPayload payload) {
        current = payload;
        revision++;
    }

    public static ModNetworking.ConfigSyncPayload current() { return current; }
    public static long revision() { return revision; }

    public static List<String> finalDamageTypes() {
        return split(current == null ? "" : current.finalDamageTypes());
    }

    public static List<String> finalDimensions() {
        return split(current == null ? "" : current.finalDimensions());
    }

    public static List<ManualReviveEffectConfig> manualEffects() {
        return ManualReviveEffectConfig.decodeList(current == null ? "" : current.manualEffects());
    }

    public static ManualReviveDifficultyConfig manualDifficulty() {
        if (current == null) return ManualReviveDifficultyConfig.DEFAULT;
        // Builds and sanitizes a new config on every call from the five synced fields.
        return new ManualReviveDifficultyConfig(
                current.manualSpeedPercent(),
                current.manualSpeedIncreasePercent(),
                current.manualMaximumSpeedPercent(),
                current.manualTargetVariationPercent(),
                current.manualAlternatingDirection()
        ).sanitized();
    }

    public static void reset() {
        current = null;
        revision++;
    }

    private static List<String> split(String joined) {
        // Null or blank input gives an empty list; otherwise entries are not trimmed and trailing
        // empties are dropped, so "a, b," yields ["a", " b"].
        if (joined == null || joined.isBlank()) return List.of();
        return List.of(joined.split(","));
    }
}
