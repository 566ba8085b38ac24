/*
 * Registers the thrown-item renderer for the revive potion entity and keeps a client tick counter
 * that times out temporary item-display effects. addEffect queues a display entity with a removal
 * tick 60 ticks ahead. On each post-tick, onClientTick discards and drops every queued entity
 * whose tick has been reached. While no level is loaded, the same tick also clears the downed
 * state and the synced server config.
 */
package de.selrivik.better_revive.client;

import de.selrivik.better_revive.entity.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.Display;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Client-seitige Initialisierung für BetterRevive.
 * Registriert den Renderer für das Revive-Potion-Projektil und entfernt
 * temporäre Item-Display-Entities für den Wiederbelebungs-Effekt nach Ablauf.
 */
public class BetterReviveClient {

    /**
     * Pairs a spawned display entity with the counter value at which it must be discarded.
     */
    private record ClientEffect(Display.ItemDisplay entity, int removeAtTick) {}

    private static final List<ClientEffect> activeEffects = new ArrayList<>();
    /**
     * Only ever increases, so removal ticks computed in addEffect stay comparable with later
     * values.
     */
    private static int clientTick = 0;

    public static void init() {
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(BetterReviveClient::onRegisterRenderers);
        TickEvent.ClientTickEvent.Post.BUS.addListener(BetterReviveClient::onClientTick);
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.REVIVE_POTION.get(), ThrownItemRenderer::new);
    }

    public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        clientTick++;

        // Ohne Welt (Disconnect): Downed-Zustand zurücksetzen und die Server-Konfiguration verwerfen.
        if (Minecraft.getInstance().level == null) {
            if (ReviveData.isDowned()) ReviveData.reset();
            // Runs on every tick without a level, so ClientServerConfig's revision keeps rising
            // while disconnected.
            ClientServerConfig.reset();
        }

        if (activeEffects.isEmpty()) return;
        var iter = activeEffects.iterator();
        while (iter.hasNext()) {
            var effect = iter.next();
            // Example: an effect added at tick 100 gets removeAtTick 160 and is discarded on the
            // first tick where the counter reaches 160; removing through the iterator avoids a
            // ConcurrentModificationException.
            if (clientTick >= effect.removeAtTick()) {
                effect.entity().discard();
                iter.remove();
            }
        }
    }

    public static void addEffect(Display.ItemDisplay entity) {
        activeEffects.add(new ClientEffect(entity, clientTick + 60)); // 3 Sekunden (60 Ticks)
    }
}
