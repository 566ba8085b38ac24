package de.selrivik.better_revive.client;

import de.selrivik.better_revive.network.ModNetworking;

import java.util.UUID;

/**
 * Speichert den clientseitigen Wiederbelebungs-Zustand des Spielers.
 * Wird von {@link ClientPayloadHandler} beschrieben.
 */
public class ReviveData {

    private static ModNetworking.ReviveOfferPayload pendingOffer = null;
    private static long offerEndMs = 0;

    private static boolean downed = false;
    private static long cooldownEndMs = 0;
    private static long graveEndMs = 0;
    private static UUID manualSessionId;
    private static String manualHelperName = "";

    // ── Offer ─────────────────────────────────────────────────────
    public static void setOffer(ModNetworking.ReviveOfferPayload offer) {
        pendingOffer = offer;
        // The expiry is clamped to at least one second, so an offer sent with 0 or a negative
        // value still gets a 1000 ms window. An offer of 30 ends at now + 30000 ms.
        offerEndMs = System.currentTimeMillis() + (long) Math.max(1, offer.expiresInSeconds()) * 1000L;
    }

    public static ModNetworking.ReviveOfferPayload getOffer() { return pendingOffer; }
    public static boolean hasOffer() { return pendingOffer != null; }
    public static void clearOffer() {
        pendingOffer = null;
        offerEndMs = 0;
    }

    public static int getOfferRemainingSeconds() {
        if (pendingOffer == null || offerEndMs == 0) return 0;
        long diff = offerEndMs - System.currentTimeMillis();
        // Rounds up to whole seconds: 1 ms left shows 1, 1000 ms shows 1, and 1001 ms shows 2. The
        // result reaches 0 only once the end time has passed.
        return diff > 0 ? (int) ((diff + 999) / 1000L) : 0;
    }

    public static boolean isOfferExpired() {
        return pendingOffer != null && getOfferRemainingSeconds() <= 0;
    }

    // ── Downed State ──────────────────────────────────────────────
    // We store the END timestamp (ms) so the GUI can compute "remaining" live each frame.

    public static void setDowned(boolean d) {
        downed = d;
    }

    public static boolean isDowned() { return downed; }

    /** Sets the cooldown end time from the remaining seconds given by the server. */
    public static void setCooldownSeconds(int seconds) {
        // An end time of 0 means no cooldown, so zero or negative seconds clear it.
        cooldownEndMs = seconds > 0 ? System.currentTimeMillis() + (long) seconds * 1000L : 0;
    }

    /** Returns the *remaining* cooldown seconds, read live from the system clock. */
    public static int getCooldownRemainingSeconds() {
        if (cooldownEndMs == 0) return 0;
        long diff = cooldownEndMs - System.currentTimeMillis();
        return diff > 0 ? (int) ((diff + 999) / 1000L) : 0;
    }

    public static boolean hasCooldown() { return getCooldownRemainingSeconds() > 0; }

    /** Sets the grave end time from the remaining seconds given by the server. */
    public static void setGraveRemainingSeconds(int seconds) {
        graveEndMs = seconds > 0 ? System.currentTimeMillis() + (long) seconds * 1000L : 0;
    }

    /** Returns the *remaining* grave seconds, read live. 0 if no active grave. */
    public static int getGraveRemainingSeconds() {
        if (graveEndMs == 0) return 0;
        long diff = graveEndMs - System.currentTimeMillis();
        return diff > 0 ? (int) ((diff + 999) / 1000L) : 0;
    }

    /**
     * Stays true while an end time is set, even after it has passed. Unlike hasCooldown, it does
     * not consult the clock.
     */
    public static boolean hasGraveTimer() { return graveEndMs != 0; }

    public static void setManualSession(UUID sessionId, String helperName) {
        // A null or nil UUID clears the session instead of storing it.
        if (sessionId == null || sessionId.equals(new UUID(0L, 0L))) {
            clearManualSession();
            return;
        }
        manualSessionId = sessionId;
        // The helper name is never null, which callers rely on when formatting it.
        manualHelperName = helperName == null ? "" : helperName;
    }

    public static boolean hasManualSession() { return manualSessionId != null; }
    public static UUID getManualSessionId() { return manualSessionId; }
    public static String getManualHelperName() { return manualHelperName; }

    public static void clearManualSession() {
        manualSessionId = null;
        manualHelperName = "";
    }

    /** Formats seconds as M:SS, e.g. 184 → "3:04", 55 → "0:55". Negative values clamp to 0. */
    public static String formatTime(int seconds) {
        // Example: 125 gives m = 2 and s = 5, formatted as "2:05".
        if (seconds < 0) seconds = 0;
        int m = seconds / 60;
        int s = seconds % 60;
        return String.format("%d:%02d", m, s);
    }

    /**
     * Clears the offer and manual session as well as the downed state. It runs on downed exit and
     * on every tick without a level while downed.
     */
    public static void reset() {
        pendingOffer = null;
        offerEndMs = 0;
        downed = false;
        cooldownEndMs = 0;
        graveEndMs = 0;
        clearManualSession();
    }
}
