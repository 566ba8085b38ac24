/*
 * Plain record of a downed player's ID, start and expiry times, death position and dimension ID.
 */
package de.selrivik.better_revive.api;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record DownedPlayerSnapshot(UUID playerId, long startedAtMs, long expiresAtMs, Vec3 deathPosition, String dimensionId) {
}
