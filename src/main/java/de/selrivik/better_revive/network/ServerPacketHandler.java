/*
 * Handles client-to-server packets for the revive offer, normal respawn, manual revive sessions,
 * the admin menu and grave dissolving. Each handler defers its work with enqueueWork. It drops the
 * packet when there is no sending player or when ServerRateLimiter refuses the sender's per-action
 * key. It then passes the payload's ids to DownedPlayerManager, ManualReviveManager,
 * ReviveAdminActions or the grave and compass helpers as received. The handlers keep no state of
 * their own.
 */
package de.selrivik.better_revive.network;

import de.selrivik.better_revive.block.GraveBlockEntity;
import de.selrivik.better_revive.command.ModCommands;
import de.selrivik.better_revive.command.ReviveAdminActions;
import de.selrivik.better_revive.event.ModEvents;
import de.selrivik.better_revive.util.CompassHelper;
import de.selrivik.better_revive.util.DownedPlayerManager;
import de.selrivik.better_revive.util.GraveRegistry;
import de.selrivik.better_revive.util.ManualReviveManager;
import de.selrivik.better_revive.util.ServerRateLimiter;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class ServerPacketHandler {
    private ServerPacketHandler() {
    }

    public static void handleReviveAnswer(ModNetworking.ReviveAnswerPayload payload, CustomPayloadEvent.Context context) {
        // enqueueWork runs the lambda on the server's main thread rather than the network thread,
        // so the managers see game state in step with ticks.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Each action has its own limiter key and interval, so frequent packets of one kind do
            // not block the others. A refused packet is dropped with no reply.
            if (!ServerRateLimiter.allow(player.getUUID(), "revive_answer", 100L)) return;

            if (payload.accepted()) {
                // Only a failed acceptance gets a reply, ReviveRejectedPayload. A decline is
                // forwarded with no response.
                if (!DownedPlayerManager.acceptRevive(player, payload.offerId())) {
                    ModNetworking.sendToPlayer(player, ModNetworking.ReviveRejectedPayload.INSTANCE);
                }
            } else {
                DownedPlayerManager.declineRevive(player, payload.offerId());
            }
        });
    }

    public static void handleDownedRespawnRequest(ModNetworking.DownedRespawnRequestPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!ServerRateLimiter.allow(player.getUUID(), "normal_respawn", 500L)) return;
            DownedPlayerManager.acceptNormalRespawn(player);
        });
    }

    public static void handleManualReviveConsent(ModNetworking.ManualReviveConsentPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!ServerRateLimiter.allow(player.getUUID(), "manual_revive_consent", 200L)) return;
            ManualReviveManager.answerRequest(player, payload.requestId(), payload.decision());
        });
    }

    public static void handleManualReviveInput(ModNetworking.ManualReviveInputPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            // Non-finite angles from the client are ignored.
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The rate limit is applied before the angle check, so packets with non-finite angles
            // still use up the sender's allowance.
            if (!ServerRateLimiter.allow(player.getUUID(), "manual_revive_input", 250L)) return;
            if (!Double.isFinite(payload.angle())) return;
            ManualReviveManager.handleInput(player, payload.sessionId(), payload.round(), payload.angle());
        });
    }

    /** Forwards cancellation as the target if the sender is downed, otherwise as the helper. */
    public static void handleManualReviveCancel(ModNetworking.ManualReviveCancelPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!ServerRateLimiter.allow(player.getUUID(), "manual_revive_cancel", 200L)) return;
            if (DownedPlayerManager.isDowned(player.getUUID())) {
                // Only the downed side passes blockHelper; a helper's cancel ignores that flag.
                ManualReviveManager.cancelByTarget(player, payload.sessionId(), payload.blockHelper());
            } else {
                ManualReviveManager.cancelByHelper(player, payload.sessionId());
            }
        });
    }

    public static void handleAdminMenuAction(ModNetworking.AdminMenuActionPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!ServerRateLimiter.allow(player.getUUID(), "admin_menu", 200L)) return;
            // Permission is checked on the server for every action, using the sender's own command
            // source, whatever the client screen showed.
            if (!ModCommands.isAdmin(player.createCommandSourceStack())) {
                player.sendSystemMessage(Component.translatable("screen.better_revive.admin.no_permission"));
                return;
            }
            ReviveAdminActions.handle(player, payload);
        });
    }

    public static void handleGraveDissolve(ModNetworking.GraveDissolvePayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!ServerRateLimiter.allow(player.getUUID(), "grave_dissolve", 750L)) return;
            GraveRegistry.GraveLocation location = GraveRegistry.getGraveLocation(payload.markerId());
            // An unknown marker and another player's grave get the same message, so the sender
            // cannot tell the two cases apart.
            if (location == null || !player.getUUID().equals(location.ownerUuid())) {
                player.sendSystemMessage(Component.translatable("message.better_revive.grave_not_found"));
                return;
            }

            ServerLevel graveLevel = player.level().getServer().getLevel(location.dimension());
            GraveBlockEntity grave = ModEvents.findGrave(player.level().getServer(), payload.markerId());
            // If the registry entry exists but its level or block entity cannot be found, the
            // sender gets a separate temporarily-unavailable message and nothing is changed.
            if (grave == null || graveLevel == null) {
                player.sendSystemMessage(Component.translatable("message.better_revive.grave_temporarily_unavailable"));
                return;
            }

            // The block entity drops the items, removes or retires the grave and tells add-on
            // listeners of the dissolve.
            grave.dissolveGraveInWorld(graveLevel);
            // Compass cleanup runs only after a dissolve. It first removes the compass for this
            // marker, then any others the helper treats as stale.
            CompassHelper.removeCompass(player, payload.markerId());
            CompassHelper.removeStaleCompasses(player);
            player.sendSystemMessage(Component.translatable("message.better_revive.grave_dissolved"));
        });
    }
}
