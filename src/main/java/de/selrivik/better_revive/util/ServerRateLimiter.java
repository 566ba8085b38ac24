/*
 * Throttles repeated actions per player and per action name using a shared static map of
 * next-allowed times. allow returns true and pushes that time forward by the interval, or returns
 * false until it is reached. removePlayer and clear drop entries.
 */
package de.selrivik.better_revive.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerRateLimiter
{
    private record Key(UUID playerId, String action) {}

    private static final Map<Key, Long> nextAllowedAt = new ConcurrentHashMap<>();

    private ServerRateLimiter() {}

    public static boolean allow(UUID playerId, String action, long intervalMs)
    {
        if (playerId == null || action == null)
        {
            return false;
        }
        long now = System.currentTimeMillis();
        Key key = new Key(playerId, action);
        // A key with no entry defaults to 0, so the first call for it is always allowed.
        long next = nextAllowedAt.getOrDefault(key, 0L);
        if (now < next)
        {
            return false;
        }
        // The interval is at least 1 ms, so an interval of 0 still blocks a second call in the
        // same millisecond.
        nextAllowedAt.put(key, now + Math.max(1L, intervalMs));
        return true;
    }

    public static void removePlayer(UUID playerId)
    {
        if (playerId == null)
        {
            return;
        }
        nextAllowedAt.keySet().removeIf(key -> playerId.equals(key.playerId()));
    }

    public static void clear()
    {
        nextAllowedAt.clear();
    }
}
