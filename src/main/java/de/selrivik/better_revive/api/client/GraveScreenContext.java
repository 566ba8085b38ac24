package de.selrivik.better_revive.api.client;

import java.util.UUID;

/**
 * Immutable information available when drawing the grave screen.
 */
public record GraveScreenContext(
        UUID graveId, int x, int y, int z, String dimensionId, String vanillaContents, int remainingSeconds) {}
