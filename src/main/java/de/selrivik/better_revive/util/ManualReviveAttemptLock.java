/*
 * Keeps a wall-clock deadline per downed target before which a new manual revive attempt is
 * refused. Callers pass the current time in milliseconds, and lapsed entries are dropped lazily on
 * lookup or in bulk by removeExpired.
 */
package de.selrivik.better_revive.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ManualReviveAttemptLock {
    private final Map<UUID, Long> lockedUntilByTarget = new HashMap<>();

    int remainingSeconds(UUID targetId, long nowMs) {
        Long lockedUntil = lockedUntilByTarget.get(targetId);
        if (lockedUntil == null) {
            return 0;
        }
        long remainingMs = lockedUntil - nowMs;
        if (remainingMs <= 0) {
            lockedUntilByTarget.remove(targetId, lockedUntil);
            return 0;
        }
        // Partial seconds round up, so 1001 ms left gives (1001 + 999) / 1000 = 2 seconds and
        // never 0 while locked.
        return (int) Math.min(Integer.MAX_VALUE, (remainingMs + 999L) / 1000L);
    }

    void lock(UUID targetId, int seconds, long nowMs) {
        if (seconds <= 0) {
            clear(targetId);
            return;
        }
        lockedUntilByTarget.put(targetId, nowMs + seconds * 1000L);
    }

    void clear(UUID targetId) {
        lockedUntilByTarget.remove(targetId);
    }

    void removeExpired(long nowMs) {
        lockedUntilByTarget.entrySet().removeIf(entry -> entry.getValue() <= nowMs);
    }

    void clear() {
        lockedUntilByTarget.clear();
    }
}
