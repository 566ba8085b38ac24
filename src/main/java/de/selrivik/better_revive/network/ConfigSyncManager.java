/*
 * Builds the revive-configuration payload for clients from one config snapshot and sends it to one
 * player, to every online player, or after a short delay. Delayed broadcasts share two static
 * fields: scheduleToAll records the server and the earliest due tick. tick, which has to be called
 * every server tick, sends the broadcast once the tick count reaches that due tick and then resets
 * both fields. clear drops a pending broadcast without sending it.
 */
package de.selrivik.better_revive.network;

import de.selrivik.better_revive.config.ManualReviveConfig;
import de.selrivik.better_revive.config.ManualReviveEffectConfig;
import de.selrivik.better_revive.config.ReviveConfig;
import de.selrivik.better_revive.config.ReviveConfigSnapshot;
import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ConfigSyncManager {
    /**
     * Server that a delayed broadcast is queued for. tick compares it by identity, so a broadcast
     * queued for one server instance does not fire on another.
     */
    private static MinecraftServer pendingServer;
    /**
     * Tick at which the queued broadcast is due. Integer.MAX_VALUE is the empty value, so Math.min
     * in scheduleToAll always picks a real due tick over it.
     */
    private static int sendAtTick = Integer.MAX_VALUE;

    private ConfigSyncManager() {
    }

    /**
     * Synchronise the revive configuration that a client sees.
     *
     * The payload carries regular timings, the final-death rules, the below-world setting and the
     * manual-revive values from one immutable configuration snapshot.
     */
    public static void sendTo(ServerPlayer player) {
        if (player == null) return;
        // One snapshot is read so that every value in the payload comes from the same
        // configuration state.
        ReviveConfigSnapshot snapshot = ReviveConfig.snapshot();
        ManualReviveConfig manual = snapshot.manualRevive();
        ModNetworking.sendToPlayer(player, new ModNetworking.ConfigSyncPayload(
                8,
                snapshot.cooldownSeconds(), snapshot.graveDurationSeconds(), snapshot.collectionDurationSeconds(), snapshot.xpPercentage(),
                snapshot.forceLoadGraveChunks(), snapshot.graveTextUpdateIntervalTicks(), snapshot.reviveOfferDurationSeconds(),
                String.join(",", snapshot.finalDamageTypes()), String.join(",", snapshot.finalDimensions()),
                snapshot.belowWorldDeathsAreFinal(),
                manual.enabled(), manual.allowDuringReviveCooldown(), manual.durationSeconds(), manual.requiredHits(),
                manual.allowedMisses(), manual.helperRetryCooldownSeconds(),
                manual.reviveHealthHalfHearts(), manual.reviveLockSeconds(), manual.weaknessSeconds(), manual.weaknessAmplifier(),
                manual.slownessSeconds(), manual.slownessAmplifier(), manual.miningFatigueSeconds(), manual.miningFatigueAmplifier(),
                ManualReviveEffectConfig.encodeList(manual.effects()),
                manual.difficulty().speedPercent(), manual.difficulty().speedIncreasePercent(), manual.difficulty().maximumSpeedPercent(),
                manual.difficulty().targetVariationPercent(), manual.difficulty().alternatingDirection(),
                ReviveConfig.isDiagnosticTestModeEnabled()
        ));
        BetterReviveDiagnosticTest.observe(
                player,
                BetterReviveDiagnosticTest.Feature.CONFIG_SYNC,
                "config payload sent"
        );
    }

    /** Sends every player the same configuration. */
    public static void sendToAll(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendTo(player);
        }
    }

    /**
     * Schedules an all-player broadcast five server ticks from now, unless one is already due earlier.
     */
    public static void scheduleToAll(MinecraftServer server) {
        if (server == null) return;
        pendingServer = server;
        // Keeps the earliest due tick. A call at tick 100 sets 105. A second call at tick 103
        // computes min(105, 108) and leaves 105, so repeated calls cannot push the broadcast back.
        sendAtTick = Math.min(sendAtTick, server.getTickCount() + 5);
    }

    /** Sends a scheduled broadcast only when it is due. */
    public static void tick(MinecraftServer server) {
        if (pendingServer != server || server.getTickCount() < sendAtTick) return;
        // The fields are reset before sending, so a scheduleToAll call made during the broadcast
        // queues a new one rather than being wiped.
        pendingServer = null;
        sendAtTick = Integer.MAX_VALUE;
        sendToAll(server);
    }

    /** Drops a queued broadcast. */
    public static void clear() {
        pendingServer = null;
        sendAtTick = Integer.MAX_VALUE;
    }
}
