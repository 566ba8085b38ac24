/*
 * Runs the server side of consented manual revives: a helper standing near a downed player's grave
 * sends a request, the target answers it, and an accepted request becomes a timed session in which
 * the helper's aim inputs are scored until enough hits or too many misses. Pending requests are
 * kept in a map keyed by target, so a target holds at most one. Each running session sits in three
 * maps, by target, helper and session id, which start fills and remove empties together. tick
 * expires requests and sessions and ends sessions whose helper moved. finish is the shared exit:
 * it applies a per-target retry lock and notifies both players.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.config.ManualReviveConfig;
import de.selrivik.better_revive.config.ManualReviveDifficultyConfig;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.network.ModNetworking;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ManualReviveManager {

    /**
     * Absolute deadline span for a request: answerRequest refuses late accepts and tick sweeps
     * lapsed requests; the same number is sent to the target with the request.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 30;
    /**
     * Squared reach of 3 blocks, compared with distanceToSqr to the grave block's centre so no
     * square root is taken.
     */
    private static final double MAX_HELPER_DISTANCE_SQR = 3.0 * 3.0;

    /**
     * Each reason carries an explicit numeric code that is what end payloads send, so reordering
     * the constants does not change the codes.
     */
    public enum EndReason {
        SUCCESS(0),
        FAILED(1),
        CANCELLED(2),
        DAMAGED(3),
        MOVED(4),
        TARGET_CANCELLED(5),
        POTION_PRIORITY(6),
        EXPIRED(7),
        DISCONNECTED(8);

        private final int code;

        EndReason(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    /**
     * Request waiting for the target's answer; expiresAtMs is an absolute System.currentTimeMillis
     * deadline, 30 seconds after creation.
     */
    private record PendingRequest(UUID requestId,
                                  UUID helperId,
                                  UUID targetId,
                                  UUID graveId,
                                  long expiresAtMs) {
    }

    /**
     * Mutable state of one running attempt. Dimension, grave position and the helper's start
     * position are captured at start so tick can detect movement, and the seed is reused to
     * rebuild each round's pattern when scoring. round, hits and misses change only in
     * handleInput.
     */
    private static final class ActiveSession {
        final UUID sessionId;
        final UUID helperId;
        final UUID targetId;
        final UUID graveId;
        final ResourceKey<Level> dimension;
        final BlockPos gravePos;
        final Vec3 helperStart;
        final long expiresAtMs;
        final long seed;
        final int requiredHits;
        final int allowedMisses;
        int round;
        int hits;
        int misses;

        ActiveSession(UUID sessionId,
                      UUID helperId,
                      UUID targetId,
                      UUID graveId,
                      ResourceKey<Level> dimension,
                      BlockPos gravePos,
                      Vec3 helperStart,
                      long expiresAtMs,
                      long seed,
                      int requiredHits,
                      int allowedMisses) {
            this.sessionId = sessionId;
            this.helperId = helperId;
            this.targetId = targetId;
            this.graveId = graveId;
            this.dimension = dimension;
            this.gravePos = gravePos;
            this.helperStart = helperStart;
            this.expiresAtMs = expiresAtMs;
            this.seed = seed;
            this.requiredHits = requiredHits;
            this.allowedMisses = allowedMisses;
        }
    }

    /**
     * One request per target; a newer request for the same target replaces a lapsed one.
     */
    private static final Map<UUID, PendingRequest> pendingByTarget = new HashMap<>();
    private static final Map<UUID, ActiveSession> activeByTarget = new HashMap<>();
    private static final Map<UUID, ActiveSession> activeByHelper = new HashMap<>();
    /**
     * All three maps hold the same session object; remove uses the two-argument form so an entry
     * is dropped only if it still maps to that session.
     */
    private static final Map<UUID, ActiveSession> activeBySession = new HashMap<>();
    /**
     * Locks are per target, so after a failed attempt no helper at all can request that target
     * until the lock runs out.
     */
    private static final ManualReviveAttemptLock manualAttemptLocks = new ManualReviveAttemptLock();

    private ManualReviveManager() {
    }

    public static void request(ServerPlayer helper, GraveBlockEntity grave) {
        ManualReviveConfig config = ReviveConfig.manualRevive;
        if (!config.enabled()) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.disabled"));
            return;
        }
        if (helper == null || grave == null || grave.isCollection()) {
            return;
        }
        UUID helperId = helper.getUUID();
        UUID targetId = grave.getOwnerUuid();
        UUID graveId = grave.getGraveId();
        // A helper cannot revive themselves, and cannot help while downed.
        if (targetId == null || graveId == null || helperId.equals(targetId) || DownedPlayerManager.isDowned(helperId)) {
            return;
        }
        MinecraftServer server = helper.level().getServer();
        ServerPlayer target = server == null ? null : server.getPlayerList().getPlayer(targetId);
        DownedPlayerPersistence persistence = DownedPlayerPersistence.get(server);
        // Blocking is checked before availability, so a blocked helper is told they are blocked
        // even when the target is offline or no longer downed.
        if (persistence != null && persistence.isManualHelperBlocked(targetId, helperId)) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.blocked"));
            return;
        }
        if (target == null || !DownedPlayerManager.isDowned(targetId)) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.target_unavailable"));
            return;
        }
        if (rejectActiveReviveCooldown(helper, targetId, config)) {
            return;
        }
        // The grave's current location from the registry is used for the range check, not the
        // block entity passed in.
        GraveRegistry.GraveLocation requestLocation = GraveRegistry.getGraveLocation(graveId);
        if (requestLocation == null) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.target_unavailable"));
            return;
        }
        if (!helper.level().dimension().equals(requestLocation.dimension())
                || helper.position().distanceToSqr(Vec3.atCenterOf(requestLocation.pos())) > MAX_HELPER_DISTANCE_SQR) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.too_far"));
            return;
        }
        long now = System.currentTimeMillis();
        // A positive value means a recent attempt on this target ended with a retry lock, for
        // example 7 seconds left shows in the retry message.
        int lockSeconds = manualAttemptLocks.remainingSeconds(targetId, now);
        if (lockSeconds > 0) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.retry_cooldown", lockSeconds));
            return;
        }
        if (activeByHelper.containsKey(helperId)) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.helper_busy"));
            return;
        }
        PendingRequest existingPending = pendingByTarget.get(targetId);
        // Only an unexpired request blocks a new one; a lapsed request is removed on the next line
        // instead of waiting for tick.
        if (existingPending != null && existingPending.expiresAtMs > now) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.request_pending"));
            return;
        }
        pendingByTarget.remove(targetId);
        // A target with a running session cannot receive a second request, even from a different
        // helper.
        if (activeByTarget.containsKey(targetId)) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.attempt_active"));
            return;
        }
        // A fresh random request id lets answerRequest ignore answers to any older dialog for this
        // target.
        PendingRequest request = new PendingRequest(
                UUID.randomUUID(),
                helperId,
                targetId,
                graveId,
                now + REQUEST_TIMEOUT_SECONDS * 1000L
        );
        pendingByTarget.put(targetId, request);
        ModNetworking.sendToPlayer(target, new ModNetworking.ManualReviveRequestPayload(
                request.requestId,
                helper.getName().getString(),
                REQUEST_TIMEOUT_SECONDS,
                false
        ));
        helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.consent_requested"));
        BetterReviveDiagnosticTest.observe(helper, BetterReviveDiagnosticTest.Feature.MANUAL_REQUEST, targetId.toString());
    }

    /**
     * Acts only when requestId matches the target's current pending request; the request is
     * removed before anything else, so a repeated answer finds nothing. BLOCK stores a persistent
     * block of this helper for this target; other decisions end in either a session start or a
     * rejection message to the helper.
     */
    public static void answerRequest(ServerPlayer target, UUID requestId, int decision) {
        PendingRequest request = pendingByTarget.get(target.getUUID());
        if (request == null || !request.requestId.equals(requestId)) {
            return;
        }
        pendingByTarget.remove(target.getUUID());
        MinecraftServer server = target.level().getServer();
        ServerPlayer helper = server == null ? null : server.getPlayerList().getPlayer(request.helperId);
        // 2 = block this helper, 1 = accept
        if (decision == ModNetworking.ManualReviveConsentPayload.BLOCK) {
            DownedPlayerPersistence persistence = DownedPlayerPersistence.get(server);
            if (persistence != null) {
                persistence.blockManualHelper(target.getUUID(), request.helperId);
            }
            target.sendOverlayMessage(Component.translatable("message.better_revive.manual.block_confirmed"));
            if (helper != null) {
                helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.blocked"));
            }
            return;
        }
        // A late accept, an accept while the helper is offline, or any other decision value falls
        // through to the rejection message.
        if (decision == ModNetworking.ManualReviveConsentPayload.ACCEPT
                && helper != null
                && System.currentTimeMillis() < request.expiresAtMs) {
            start(helper, target, request.graveId);
            return;
        }
        if (helper != null) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.rejected"));
        }
    }

    /**
     * Re-checks what request already checked, because things can change during the consent window:
     * the helper may have started another session, the general revive cooldown may have begun, the
     * grave may be gone or moved, or the helper may have walked away.
     */
    private static void start(ServerPlayer helper, ServerPlayer target, UUID graveId) {
        MinecraftServer server = helper.level().getServer();
        ManualReviveConfig config = ReviveConfig.manualRevive;
        if (activeByHelper.containsKey(helper.getUUID())) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.helper_busy"));
            return;
        }
        if (rejectActiveReviveCooldown(helper, target.getUUID(), config)) {
            return;
        }
        GraveBlockEntity grave = GraveRegistry.findGrave(server, graveId);
        GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(graveId);
        // The grave is looked up by id and must still belong to this target, which must still be
        // downed.
        if (grave == null
                || location == null
                || grave.isCollection()
                || !target.getUUID().equals(grave.getOwnerUuid())
                || !DownedPlayerManager.isDowned(target.getUUID())) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.target_unavailable"));
            return;
        }
        if (!helper.level().dimension().equals(location.dimension())
                || helper.position().distanceToSqr(Vec3.atCenterOf(location.pos())) > MAX_HELPER_DISTANCE_SQR) {
            helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.too_far"));
            return;
        }
        UUID sessionId = UUID.randomUUID();
        // The seed is stored in the session and sent to the helper, so server scoring rebuilds
        // exactly the rounds the helper receives.
        long seed = helper.getRandom().nextLong();
        // Example: a 20-second configured duration gives expiresAtMs = now + 20000; requiredHits
        // and allowedMisses are copied here, so config changes do not affect a running session.
        ActiveSession session = new ActiveSession(
                sessionId,
                helper.getUUID(),
                target.getUUID(),
                graveId,
                location.dimension(),
                location.pos(),
                helper.position(),
                System.currentTimeMillis() + config.durationSeconds() * 1000L,
                seed,
                config.requiredHits(),
                config.allowedMisses()
        );
        // All three indexes must be filled together, since remove and the lookups in the input,
        // cancel and damage handlers each rely on one of them.
        activeByTarget.put(session.targetId, session);
        activeByHelper.put(session.helperId, session);
        activeBySession.put(session.sessionId, session);
        ModNetworking.sendToPlayer(helper, new ModNetworking.ManualReviveStartPayload(
                sessionId,
                target.getName().getString(),
                config.durationSeconds(),
                config.requiredHits(),
                config.allowedMisses(),
                seed
        ));
        ModNetworking.sendToPlayer(target, new ModNetworking.ManualReviveActivePayload(
                sessionId,
                helper.getName().getString()
        ));
        BetterReviveDiagnosticTest.observe(helper, BetterReviveDiagnosticTest.Feature.MANUAL_STARTED, sessionId.toString());
    }

    /**
     * Scores one input against the round rebuilt from the session's seed, round number and hit
     * count, so the pattern speeds up with every hit. A round number that does not match, or a NaN
     * or infinite angle, is not scored; the helper just gets current progress back to resync.
     */
    public static void handleInput(ServerPlayer helper, UUID sessionId, int round, double angle) {
        ActiveSession session = activeBySession.get(sessionId);
        if (session == null || !session.helperId.equals(helper.getUUID())) {
            return;
        }
        if (session.round != round || !Double.isFinite(angle)) {
            sendProgress(helper, session);
            return;
        }
        ManualReviveDifficultyConfig difficulty = ReviveConfig.manualRevive.difficulty();
        ManualRevivePattern.Round pattern = ManualRevivePattern.round(
                session.seed,
                session.round,
                session.hits,
                difficulty.speedPercent(),
                difficulty.speedIncreasePercent(),
                difficulty.maximumSpeedPercent(),
                difficulty.targetVariationPercent(),
                difficulty.alternatingDirection()
        );
        // The target zone is widened by 2 degrees, and distance wraps around 360, so with
        // halfWidth 12 an angle of 355 against a target of 7 is 12 apart and counts as a hit.
        boolean hit = ManualRevivePattern.distance(angle, pattern.targetAngle()) <= pattern.halfWidth() + 2.0;
        if (hit) {
            session.hits++;
        } else {
            session.misses++;
        }
        BetterReviveDiagnosticTest.observe(
                helper,
                hit ? BetterReviveDiagnosticTest.Feature.MANUAL_HIT : BetterReviveDiagnosticTest.Feature.MANUAL_MISS,
                "round=" + session.round
        );
        // The round advances after every scored input, hit or miss, so the next input must carry
        // the new round number.
        session.round++;
        sendProgress(helper, session);
        MinecraftServer server = helper.level().getServer();
        // Each input raises only one counter, so success and failure cannot both trigger on the
        // same input. Example: with requiredHits 5 and allowedMisses 2, the fifth hit revives and
        // the third miss fails.
        if (session.hits >= session.requiredHits) {
            // Success bypasses finish: the session is removed directly, and the retry lock is
            // applied only if the revive itself is refused.
            remove(session);
            ServerPlayer target = server.getPlayerList().getPlayer(session.targetId);
            // A refused revive is reported to the helper with the CANCELLED code and cancelled
            // message.
            boolean revived = target != null && DownedPlayerManager.acceptManualRevive(target, session.graveId);
            ModNetworking.sendToPlayer(helper, new ModNetworking.ManualReviveEndPayload(
                    session.sessionId,
                    revived ? EndReason.SUCCESS.code() : EndReason.CANCELLED.code()
            ));
            helper.sendOverlayMessage(Component.translatable(revived
                    ? "message.better_revive.manual.success"
                    : "message.better_revive.manual.cancelled"));
            if (!revived) {
                applyRetryCooldown(session.targetId);
                if (target != null) {
                    ModNetworking.sendToPlayer(target, new ModNetworking.ManualReviveActivePayload(new UUID(0L, 0L), ""));
                }
            }
        } else if (session.misses > session.allowedMisses) {
            finish(server, session, EndReason.FAILED, true);
        }
    }

    private static void sendProgress(ServerPlayer helper, ActiveSession session) {
        ModNetworking.sendToPlayer(helper, new ModNetworking.ManualReviveProgressPayload(
                session.sessionId,
                session.round,
                session.hits,
                session.misses
        ));
    }

    /**
     * Lets a helper ask for the current round, hits and misses without submitting an input.
     */
    public static void resyncInput(ServerPlayer helper, UUID sessionId) {
        ActiveSession session = activeBySession.get(sessionId);
        if (session != null && session.helperId.equals(helper.getUUID())) {
            sendProgress(helper, session);
        }
    }

    /**
     * Ownership is checked so only the session's helper can cancel it this way.
     */
    public static void cancelByHelper(ServerPlayer helper, UUID sessionId) {
        ActiveSession session = activeBySession.get(sessionId);
        if (session != null && session.helperId.equals(helper.getUUID())) {
            finish(helper.level().getServer(), session, EndReason.CANCELLED, true);
        }
    }

    /**
     * Only the session's target can cancel it here, ending it as TARGET_CANCELLED with a retry
     * lock.
     */
    public static void cancelByTarget(ServerPlayer target, UUID sessionId, boolean ignoredBlockForDownedState) {
        ActiveSession session = activeBySession.get(sessionId);
        if (session != null && session.targetId.equals(target.getUUID())) {
            finish(target.level().getServer(), session, EndReason.TARGET_CANCELLED, true);
        }
    }

    /**
     * Only damage to the helper ends a session; the lookup is by helper, so a damaged target is
     * not handled here.
     */
    public static void onPlayerDamaged(ServerPlayer player) {
        ActiveSession session = activeByHelper.get(player.getUUID());
        if (session != null) {
            finish(player.level().getServer(), session, EndReason.DAMAGED, true);
        }
    }

    /**
     * A player can be both a helper in one session and a target in another, so both indexes are
     * checked. Pending requests involving the player in either role are dropped silently, without
     * closing the other side's dialog.
     */
    public static void onDisconnect(ServerPlayer player) {
        ActiveSession helperSession = activeByHelper.get(player.getUUID());
        if (helperSession != null) {
            finish(player.level().getServer(), helperSession, EndReason.DISCONNECTED, true);
        }
        ActiveSession targetSession = activeByTarget.get(player.getUUID());
        if (targetSession != null) {
            finish(player.level().getServer(), targetSession, EndReason.DISCONNECTED, true);
        }
        pendingByTarget.entrySet().removeIf(entry ->
                entry.getValue().helperId.equals(player.getUUID()) || entry.getValue().targetId.equals(player.getUUID()));
    }

    /**
     * POTION_PRIORITY ends the session without a retry lock; every other reason applies one. Any
     * pending request for the target is dropped without closing its dialog.
     */
    public static void cancelForTarget(MinecraftServer server, UUID targetId, EndReason reason) {
        ActiveSession session = activeByTarget.get(targetId);
        if (session != null) {
            finish(server, session, reason, reason != EndReason.POTION_PRIORITY);
        }
        pendingByTarget.remove(targetId);
    }

    /**
     * Resets per-target request, retry lock and persisted helper blocks; a running session for the
     * target is left alone.
     */
    public static void clearDownedState(MinecraftServer server, UUID targetId) {
        pendingByTarget.remove(targetId);
        manualAttemptLocks.clear(targetId);
        DownedPlayerPersistence persistence = DownedPlayerPersistence.get(server);
        if (persistence != null) {
            persistence.clearManualHelperBlocks(targetId);
        }
    }

    /**
     * Runs once per server tick. A request is kept only while it is unexpired, both players are
     * online, the grave is known, the target is downed and the helper is in range.
     */
    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        Iterator<PendingRequest> pending = pendingByTarget.values().iterator();
        while (pending.hasNext()) {
            PendingRequest request = pending.next();
            ServerPlayer helper = server.getPlayerList().getPlayer(request.helperId);
            ServerPlayer target = server.getPlayerList().getPlayer(request.targetId);
            GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(request.graveId);
            boolean expired = now >= request.expiresAtMs;
            boolean unavailable = helper == null || target == null || location == null || !DownedPlayerManager.isDowned(request.targetId);
            // Range is only evaluated when helper and location exist, which the short-circuit on
            // unavailable guarantees.
            boolean outOfRange = !unavailable
                    && (!helper.level().dimension().equals(location.dimension())
                    || helper.position().distanceToSqr(Vec3.atCenterOf(location.pos())) > MAX_HELPER_DISTANCE_SQR);
            if (!expired && !unavailable && !outOfRange) {
                continue;
            }
            // Removal goes through the iterator, since removing from the map while looping would
            // fail.
            pending.remove();
            if (target != null) {
                cancelPendingDialog(target, request.requestId);
            }
            if (helper != null) {
                // Message precedence is expiry, then range, then unavailability, so an expired
                // request is always reported as rejected.
                if (expired) {
                    helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.rejected"));
                } else if (outOfRange) {
                    helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.too_far"));
                } else {
                    helper.sendOverlayMessage(Component.translatable("message.better_revive.manual.target_unavailable"));
                }
            }
        }

        // Iterates over a copy because finish removes sessions from activeBySession during the
        // loop.
        for (ActiveSession session : Set.copyOf(activeBySession.values())) {
            ServerPlayer helper = server.getPlayerList().getPlayer(session.helperId);
            ServerPlayer target = server.getPlayerList().getPlayer(session.targetId);
            if (helper == null || target == null) {
                finish(server, session, EndReason.DISCONNECTED, true);
            } else if (now >= session.expiresAtMs || !DownedPlayerManager.isDowned(session.targetId)) {
                finish(server, session, EndReason.EXPIRED, true);
            } else if (!helper.level().dimension().equals(session.dimension)
                    || helper.position().distanceToSqr(session.helperStart) > 0.04
                    || helper.position().distanceToSqr(Vec3.atCenterOf(session.gravePos)) > MAX_HELPER_DISTANCE_SQR) {
                finish(server, session, EndReason.MOVED, true);
            }
        }

        // Every 200 ticks lapsed locks are swept in bulk; between sweeps remainingSeconds drops
        // them on lookup.
        if (server.getTickCount() % 200 == 0) {
            manualAttemptLocks.removeExpired(now);
        }
    }

    /**
     * Resends the request payload with the same request id and a zero timeout.
     */
    private static void cancelPendingDialog(ServerPlayer target, UUID requestId) {
        ModNetworking.sendToPlayer(target, new ModNetworking.ManualReviveRequestPayload(requestId, "", 0, false));
    }

    /**
     * The containsKey guard makes repeated calls harmless, for example when a helper disconnects
     * and tick also finds them missing. The retry lock is applied before the null-server return,
     * so it is set even when nobody can be notified.
     */
    private static void finish(MinecraftServer server, ActiveSession session, EndReason reason, boolean applyCooldown) {
        if (!activeBySession.containsKey(session.sessionId)) {
            return;
        }
        remove(session);
        if (applyCooldown) {
            applyRetryCooldown(session.targetId);
        }
        if (server == null) {
            return;
        }
        ServerPlayer helper = server.getPlayerList().getPlayer(session.helperId);
        ServerPlayer target = server.getPlayerList().getPlayer(session.targetId);
        if (helper != null) {
            ModNetworking.sendToPlayer(helper, new ModNetworking.ManualReviveEndPayload(session.sessionId, reason.code()));
        }
        if (target != null) {
            ModNetworking.sendToPlayer(target, new ModNetworking.ManualReviveActivePayload(new UUID(0L, 0L), ""));
        }
    }

    private static void remove(ActiveSession session) {
        activeByTarget.remove(session.targetId, session);
        activeByHelper.remove(session.helperId, session);
        activeBySession.remove(session.sessionId, session);
    }

    /**
     * Uses the current config, so a 0 or negative cooldown clears any existing lock instead of
     * setting one.
     */
    private static void applyRetryCooldown(UUID targetId) {
        int seconds = ReviveConfig.manualRevive.helperRetryCooldownSeconds();
        manualAttemptLocks.lock(targetId, seconds, System.currentTimeMillis());
    }

    /**
     * Returns true, after telling the helper the remaining seconds, only when manual revive is
     * disallowed during the target's general revive cooldown and that cooldown is still running.
     */
    private static boolean rejectActiveReviveCooldown(ServerPlayer helper,
                                                      UUID targetId,
                                                      ManualReviveConfig config) {
        if (config.allowDuringReviveCooldown()) {
            return false;
        }
        int remainingSeconds = ReviveCooldown.getRemainingSeconds(targetId);
        if (remainingSeconds <= 0) {
            return false;
        }
        helper.sendOverlayMessage(Component.translatable(
                "message.better_revive.cooldown_active",
                remainingSeconds
        ));
        return true;
    }

    /**
     * Drops every request, session and lock at once without notifying any player.
     */
    public static void clear() {
        pendingByTarget.clear();
        activeByTarget.clear();
        activeByHelper.clear();
        activeBySession.clear();
        manualAttemptLocks.clear();
    }
}
