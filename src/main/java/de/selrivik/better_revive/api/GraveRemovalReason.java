/*
 * Causes reported to the onCollected and onRemoved listener hooks.
 */
package de.selrivik.better_revive.api;

public enum GraveRemovalReason {
    OWNER_COLLECTED,
    PUBLIC_COLLECTED,
    REVIVED,
    EXPIRED,
    DISSOLVED,
    API_REMOVED,
    WORLD_CLEANUP
}
