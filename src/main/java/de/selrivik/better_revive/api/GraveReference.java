/*
 * Identity, location, expiry and flags of a grave without its contents, owner name or revision.
 */
package de.selrivik.better_revive.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record GraveReference(UUID graveId, UUID ownerUuid, BlockPos position, String dimensionId, long expiresAtMs, boolean temporary, boolean collection) {
    public GraveReference {
        // A mutable position is frozen here, and a null one throws.
        position = position.immutable();
        dimensionId = dimensionId == null ? "" : dimensionId;
    }
}
