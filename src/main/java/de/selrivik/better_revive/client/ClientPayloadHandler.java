/*
 * Handles incoming mod packets on the client, deferring each through enqueueWork so ReviveData,
 * ClientServerConfig and screens are touched on the game thread rather than the network thread.
 * Downed enter and exit packets set or reset ReviveData and open or close the DeathScreen. Offer,
 * rejection and manual-session packets update that state and rebuild the DeathScreen so it
 * reflects the change. Manual revive packets drive a consent screen and a pulse screen, where
 * progress and end updates only reach a pulse screen that is still open. Grave responses are
 * localized and shown in the compass screen, and effect packets spawn a display entity that
 * BetterReviveClient removes later.
 */
package de.selrivik.better_revive.client;

import com.mojang.math.Transformation;

import de.selrivik.better_revive.client.gui.GraveCompassScreen;
import de.selrivik.better_revive.client.gui.ManualReviveConsentScreen;
import de.selrivik.better_revive.client.gui.ManualRevivePulseScreen;
import de.selrivik.better_revive.client.gui.ReviveAdminScreen;
import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.mixin.DisplayInvoker;
import de.selrivik.better_revive.mixin.DisplayItemDisplayInvoker;
import de.selrivik.better_revive.network.ModNetworking;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.network.CustomPayloadEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-seitige Paket-Handler für alle eingehenden Netzwerk-Pakete.
 * Aktualisiert den {@link ReviveData}-Zustand oder öffnet GUI-Screens.
 */
public class ClientPayloadHandler {
    /**
     * Group 1 is a translation key without braces, e.g. "{{item.minecraft.stone}} x3" yields
     * "item.minecraft.stone".
     */
    private static final Pattern TRANSLATION_MARKER = Pattern.compile("\\{\\{([^{}]+)}}");

    public static void handleReviveOffer(ModNetworking.ReviveOfferPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> ReviveData.setOffer(payload));
    }

    public static void handleReviveEffect(ModNetworking.ReviveEffectPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            // Spawne die ItemDisplay-Entity nur für dieses eine Paket.
            // Der Tick-Listener entfernt sie nach 3 Sekunden wieder.
            Minecraft mc = Minecraft.getInstance();
            // Without a client level there is nowhere to add the entity, so the packet is dropped.
            if (mc.level == null) return;

            Display.ItemDisplay display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, mc.level);
            display.setPos(payload.x(), payload.y(), payload.z());
            
            // Das Revive-Effekt-Item
            ((DisplayItemDisplayInvoker) display).betterRevive$invokeSetItemStack(new ItemStack(ModItems.REVIVE_EFFECT.get()));
            ((DisplayItemDisplayInvoker) display).betterRevive$invokeSetItemTransform(ItemDisplayContext.FIXED);
            ((DisplayInvoker) display).betterRevive$invokeSetBillboardConstraints(Display.BillboardConstraints.CENTER);
            
            Quaternionf rotation = new Quaternionf();
            Vector3f translation = new Vector3f(0, 0, 0);
            // A uniform scale of 2 with identity rotations and zero offset draws the item at twice
            // its size, centred on the payload position.
            Vector3f scale = new Vector3f(2.0f, 2.0f, 2.0f);
            Transformation transform = new Transformation(translation, rotation, scale, new Quaternionf());
            ((DisplayInvoker) display).betterRevive$invokeSetTransformation(transform);
            
            // The entity exists only in the client level; registering it afterwards starts its
            // 60-tick lifetime from the current client tick.
            mc.level.addEntity(display);
            
            // Tick-Logik starten, die diese Entity nach 3 Sekunden (60 Ticks) wieder entfernt
            BetterReviveClient.addEffect(display);
        });
    }

    public static void handleReviveRejected(ModNetworking.ReviveRejectedPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            // The offer is cleared before the check, so a rebuilt death screen no longer sees it
            // in ReviveData.
            ReviveData.clearOffer();
            Minecraft minecraft = Minecraft.getInstance();
            if (ReviveData.isDowned()
                    && minecraft.player != null) {
                boolean hardcore = minecraft.level != null && minecraft.level.getLevelData().isHardcore();
                // A fresh DeathScreen is opened only while still downed; hardcore defaults to
                // false when no level is loaded.
                minecraft.setScreenAndShow(new DeathScreen(null, hardcore, minecraft.player));
            }
        });
    }

    public static void handleGraveContentsResponse(ModNetworking.GraveContentsResponsePayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            String contentText;
            if (payload.locationOnly()) {
                Minecraft minecraft = Minecraft.getInstance();
                // A missing level counts as another dimension, so the player gets the
                // other-dimension hint rather than the unavailable message.
                boolean otherDimension = minecraft.level == null
                        || !minecraft.level.dimension().identifier().toString().equals(payload.dimension());
                String key = otherDimension
                        ? "message.better_revive.grave_other_dimension_hint"
                        : "message.better_revive.grave_temporarily_unavailable";
                contentText = Component.translatable(key).getString();
            } else if (payload.contents().isEmpty()) {
                contentText = Component.translatable("message.better_revive.grave_contents_empty").getString();
            } else {
                contentText = localizeMarkers(payload.contents());
            }

            if (!payload.missingAddonIds().isBlank()) {
                String warning = Component.translatable(
                        "message.better_revive.missing_addons",
                        payload.missingAddonIds()
                ).getString();
                // The warning goes on its own line, or stands alone when there is no other text,
                // so no leading blank line appears.
                contentText = contentText.isEmpty() ? warning : contentText + "\n" + warning;
            }
            Minecraft.getInstance().setScreenAndShow(new GraveCompassScreen(
                    contentText,
                    payload.markerId(),
                    payload.x(),
                    payload.y(),
                    payload.z(),
                    payload.dimension(),
                    payload.locationOnly(),
                    payload.remainingSeconds()
            ));
        });
    }

    public static void handleDownedEnter(ModNetworking.DownedEnterPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            // The server sends remaining seconds; ReviveData turns them into end timestamps so
            // screens can count down live.
            ReviveData.setDowned(true);
            ReviveData.setCooldownSeconds(payload.cooldownSeconds());
            ReviveData.setGraveRemainingSeconds(payload.graveDurationSeconds());
            Minecraft mc = Minecraft.getInstance();
            boolean hardcore = mc.level != null && mc.level.getLevelData().isHardcore();
            // Downed state is stored even without a player, but the DeathScreen needs one.
            if (mc.player != null) {
                mc.setScreenAndShow(new DeathScreen(null, hardcore, mc.player));
            }
        });
    }

    public static void handleDownedExit(ModNetworking.DownedExitPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ReviveData.reset();
            Minecraft minecraft = Minecraft.getInstance();
            // Only a DeathScreen is closed; any other open screen stays in place after the reset.
            if (minecraft.gui.screen() instanceof DeathScreen) {
                minecraft.setScreenAndShow(null);
            }
        });
    }

    public static void handleManualReviveRequest(ModNetworking.ManualReviveRequestPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            // A non-positive expiry cancels a request: only a consent screen showing the same
            // requestId is closed, and no new screen is opened.
            if (payload.expiresInSeconds() <= 0) {
                if (minecraft.gui.screen() instanceof ManualReviveConsentScreen screen
                        && screen.matches(payload.requestId())) {
                    screen.cancelFromServer();
                }
                return;
            }
            // The takeover flag selects between two parallel sets of title and question keys; the
            // helper name fills the question.
            Component title = Component.translatable(payload.takeover()
                    ? "screen.better_revive.manual.takeover.title"
                    : "screen.better_revive.manual.consent.title");
            Component question = Component.translatable(
                    payload.takeover()
                            ? "screen.better_revive.manual.takeover.question"
                            : "screen.better_revive.manual.consent.question",
                    payload.helperName()
            );
            minecraft.setScreenAndShow(new ManualReviveConsentScreen(
                    decision -> {
                        // The decision is sent first, then the screen returns to the DeathScreen
                        // if still downed, or closes otherwise.
                        ModNetworking.sendToServer(new ModNetworking.ManualReviveConsentPayload(payload.requestId(), decision));
                        if (minecraft.player != null
                                && ReviveData.isDowned()) {
                            boolean hardcore = minecraft.level != null && minecraft.level.getLevelData().isHardcore();
                            minecraft.setScreenAndShow(new DeathScreen(null, hardcore, minecraft.player));
                        } else {
                            minecraft.setScreenAndShow(null);
                        }
                    },
                    title,
                    question,
                    CommonComponents.GUI_YES,
                    CommonComponents.GUI_NO,
                    Component.translatable("screen.better_revive.manual.block").withStyle(ChatFormatting.RED),
                    payload.requestId(),
                    payload.expiresInSeconds()
            ));
        });
    }

    public static void handleManualReviveStart(ModNetworking.ManualReviveStartPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() ->
                Minecraft.getInstance().setScreenAndShow(new ManualRevivePulseScreen(payload)));
    }

    public static void handleManualReviveProgress(ModNetworking.ManualReviveProgressPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            var currentScreen = Minecraft.getInstance().gui.screen();
            // If the player has left the pulse screen, progress updates are silently ignored.
            if (currentScreen instanceof ManualRevivePulseScreen screen) {
                screen.updateProgress(payload);
            }
        });
    }

    public static void handleManualReviveEnd(ModNetworking.ManualReviveEndPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            var currentScreen = Minecraft.getInstance().gui.screen();
            if (currentScreen instanceof ManualRevivePulseScreen screen) {
                // An end reason is only delivered to an open pulse screen and is otherwise
                // dropped.
                screen.finish(payload.reason());
            }
        });
    }

    public static void handleManualReviveActive(ModNetworking.ManualReviveActivePayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            // A null or all-zero session id clears the stored session instead of setting it.
            ReviveData.setManualSession(payload.sessionId(), payload.helperName());
            Minecraft minecraft = Minecraft.getInstance();
            if (ReviveData.isDowned()
                    && minecraft.player != null
                    && minecraft.gui.screen() instanceof DeathScreen) {
                boolean hardcore = minecraft.level != null && minecraft.level.getLevelData().isHardcore();
                minecraft.setScreenAndShow(new DeathScreen(null, hardcore, minecraft.player));
            }
        });
    }

    public static void handleConfigSync(ModNetworking.ConfigSyncPayload payload, CustomPayloadEvent.Context context) {
        // Replaces the stored config and bumps its revision.
        context.enqueueWork(() -> ClientServerConfig.update(payload));
    }

    public static void handleOpenAdminMenu(ModNetworking.OpenAdminMenuPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreenAndShow(new ReviveAdminScreen(payload)));
    }

    /**
     * Replaces each {{key}} marker with its translated text and keeps the surrounding text, e.g.
     * "{{block.minecraft.dirt}} x2" becomes "Dirt x2" in English.
     */
    private static String localizeMarkers(String input) {
        Matcher matcher = TRANSLATION_MARKER.matcher(input);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String localized = Component.translatable(matcher.group(1)).getString();
            // quoteReplacement makes any "$" or backslash in the translated text literal instead
            // of a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(localized));
        }
        // Copies the text after the last marker, or the whole input when there is none.
        matcher.appendTail(result);
        return result.toString();
    }
}
