/*
 * Tracks a revive cooldown for each player as a wall-clock end time in milliseconds, kept in one
 * shared static concurrent map. setCooldown writes the end time, while hasCooldown and
 * getRemainingSeconds compare it with the current clock without changing anything. removeExpired
 * drops ended entries and returns their IDs so the caller can act on them. load replaces the whole
 * map from persisted data, and snapshot and playerIdsSnapshot return copies for saving or
 * iterating.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.config.ReviveConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ReviveCooldown
{
    private static final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    private ReviveCooldown() {}

    public static void setCooldown(UUID playerId)
    {
        setCooldown(playerId, ReviveConfig.cooldownSeconds);
    }

    public static void setCooldown(UUID playerId, int seconds)
    {
        // A zero or negative duration clears any cooldown instead of storing an end time that has
        // already passed.
        if (seconds <= 0)
        {
            cooldowns.remove(playerId);
            return;
        }
        // The 1000L literal makes the product long, so large second counts do not overflow int.
        cooldowns.put(playerId, System.currentTimeMillis() + seconds * 1000L);
    }

    public static boolean hasCooldown(UUID playerId)
    {
        // Only reads: an ended entry stays until removeExpired removes it and tells the player.
        Long endTime = cooldowns.get(playerId);
        return endTime != null && System.currentTimeMillis() < endTime;
    }

    public static int getRemainingSeconds(UUID playerId)
    {
        Long endTime = cooldowns.get(playerId);
        if (endTime == null)
        {
            return 0;
        }
        long remainingMs = endTime - System.currentTimeMillis();
        if (remainingMs <= 0L)
        {
            return 0;
        }
        // Rounds up so a partial second still counts: 1500 ms left gives (1500 + 999) / 1000 = 2,
        // and 1 ms gives 1.
        return (int) Math.min(Integer.MAX_VALUE, (remainingMs + 999L) / 1000L);
    }

    public static List<UUID> removeExpired()
    {
        long now = System.currentTimeMillis();
        List<UUID> expired = new ArrayList<>();
        cooldowns.forEach((playerId, endTime) ->
        {
            // The two-argument remove only succeeds if the end time is unchanged, so a cooldown
            // renewed meanwhile by setCooldown is kept and is not reported as expired.
            if (now >= endTime && cooldowns.remove(playerId, endTime))
            {
                expired.add(playerId);
            }
        });
        return expired;
    }

    public static Map<UUID, Long> snapshot()
    {
        return Map.copyOf(cooldowns);
    }

    public static Set<UUID> playerIdsSnapshot()
    {
        return Set.copyOf(cooldowns.keySet());
    }

    public static int size()
    {
        return cooldowns.size();
    }

    public static void load(Map<UUID, Long> persistedCooldowns)
    {
        // Clearing first means players missing from the persisted map lose any cooldown they had
        // in memory.
        cooldowns.clear();
        long now = System.currentTimeMillis();
        persistedCooldowns.forEach((playerId, endTime) ->
        {
            // Null or already-passed end times are dropped here, so they are never reported later
            // by removeExpired.
            if (endTime != null && endTime > now)
            {
                cooldowns.put(playerId, endTime);
            }
        });
    }

    public static void clear()
    {
        cooldowns.clear();
    }
}
