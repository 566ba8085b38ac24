/*
 * Describes one permanently dead player: where and when they died, and whether they are online.
 */
package de.selrivik.better_revive.api;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record PermanentDeathSnapshot(UUID playerId, String playerName, long diedAtMs, Vec3 deathPosition, String dimensionId, boolean online) {
    public PermanentDeathSnapshot {
        if (playerId == null) throw new IllegalArgumentException("playerId must not be null");
        playerName = playerName == null ? "" : playerName;
        // Only playerId is required. A missing position becomes the world origin, Vec3.ZERO, and
        // missing strings become empty.
        deathPosition = deathPosition == null ? Vec3.ZERO : deathPosition;
        dimensionId = dimensionId == null ? "" : dimensionId;
    }
}
