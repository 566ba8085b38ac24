package de.selrivik.better_revive.config;

/** Range checks shared by the config records. */
public final class ConfigValueSanitizer {
    private ConfigValueSanitizer() {
    }

    /** Clamps value into [min, max], both inclusive. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
