/*
 * Holds at most one pending revive offer per player, keyed by player UUID. Each offer carries a
 * random token, a grave, a tier, a namespaced method id and an expiry. create replaces any earlier
 * offer for that player, and findValid and remove both require the matching token, so a token from
 * a replaced offer is rejected. Callers pass the current time as nowMs instead of the class
 * reading the clock, and purgeExpired sweeps out ended offers.
 */
package de.selrivik.better_revive.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ReviveOfferTracker
{
    public record Offer(UUID token, UUID graveId, int tier, String methodId, long expiresAtMs) {}

    private final Map<UUID, Offer> offersByPlayer = new ConcurrentHashMap<>();

    public Offer create(UUID playerId, UUID graveId, int tier, long nowMs, long lifetimeMs)
    {
        // Potion offers only know tiers 1 to 3
        return create(playerId, graveId, Math.max(1, Math.min(3, tier)), "better_revive:potion", nowMs, lifetimeMs);
    }

    public Offer create(UUID playerId, UUID graveId, int tier, String methodId, long nowMs, long lifetimeMs)
    {
        if (playerId == null || graveId == null)
        {
            throw new IllegalArgumentException("playerId and graveId must not be null");
        }
        // Clamps the tier to 0..100, so 250 becomes 100 and -5 becomes 0.
        int validatedTier = Math.max(0, Math.min(100, tier));
        if (methodId == null || methodId.isBlank() || !methodId.contains(":"))
        {
            throw new IllegalArgumentException("methodId must be namespaced");
        }
        // Lifetime is at least 1 ms. The next line caps the expiry at Long.MAX_VALUE instead of
        // letting the sum wrap to a negative value, which would make the offer expire immediately.
        long safeLifetime = Math.max(1L, lifetimeMs);
        long expiresAt = nowMs > Long.MAX_VALUE - safeLifetime ? Long.MAX_VALUE : nowMs + safeLifetime;
        Offer offer = new Offer(UUID.randomUUID(), graveId, validatedTier, methodId, expiresAt);
        offersByPlayer.put(playerId, offer);
        return offer;
    }

    public Offer findValid(UUID playerId, UUID token, long nowMs)
    {
        if (playerId == null || token == null)
        {
            return null;
        }
        Offer offer = offersByPlayer.get(playerId);
        if (offer == null || !offer.token().equals(token))
        {
            return null;
        }
        if (nowMs >= offer.expiresAtMs())
        {
            // Removes only this exact offer, so a newer offer stored for the player in the
            // meantime is kept.
            offersByPlayer.remove(playerId, offer);
            return null;
        }
        return offer;
    }

    public boolean remove(UUID playerId, UUID token)
    {
        if (playerId == null || token == null)
        {
            return false;
        }
        Offer offer = offersByPlayer.get(playerId);
        // Both the token check and the conditional remove must pass, so a token from a replaced
        // offer never deletes the current one.
        return offer != null && offer.token().equals(token) && offersByPlayer.remove(playerId, offer);
    }

    public void removePlayer(UUID playerId)
    {
        if (playerId != null)
        {
            offersByPlayer.remove(playerId);
        }
    }

    public void purgeExpired(long nowMs)
    {
        offersByPlayer.entrySet().removeIf(entry -> nowMs >= entry.getValue().expiresAtMs());
    }

    public void clear()
    {
        offersByPlayer.clear();
    }
}
