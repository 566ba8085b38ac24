/*
 * Holds the current save-data format version of each persisted structure, and maps any stored
 * version below 1, such as 0 or -3, to 1.
 */
package de.selrivik.better_revive.util;

public final class BetterReviveDataVersions {
    public static final int GRAVE_BLOCK_ENTITY = 4;
    public static final int GRAVE_REGISTRY = 4;
    public static final int DOWNED_PLAYERS = 5;
    public static final int WORLD_CONFIG = 8;

    private BetterReviveDataVersions() {
    }

    public static int normalizeLegacyVersion(int storedVersion) {
        return storedVersion < 1 ? 1 : storedVersion;
    }
}
