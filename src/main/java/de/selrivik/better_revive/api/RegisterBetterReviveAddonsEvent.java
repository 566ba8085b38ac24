/*
 * Event that add-ons receive to register their extensions. Each register overload forwards
 * straight to the matching static BetterReviveApi method, so the event itself holds no state.
 */
package de.selrivik.better_revive.api;

import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.event.MutableEvent;

public final class RegisterBetterReviveAddonsEvent extends MutableEvent {
    /**
     * Dedicated bus created for this event class through the Forge event bus API. Listeners
     * attached here are the ones that receive the event when it is posted.
     */
    public static final EventBus<RegisterBetterReviveAddonsEvent> BUS = EventBus.create(RegisterBetterReviveAddonsEvent.class);

    public void register(GraveInventoryAddon addon) { BetterReviveApi.registerGraveInventoryAddon(addon); }
    public void register(GraveLifecycleListener listener) { BetterReviveApi.registerGraveLifecycleListener(listener); }
    public void register(GraveAppearanceProvider provider) { BetterReviveApi.registerGraveAppearanceProvider(provider); }
    public void register(ReviveExtension extension) { BetterReviveApi.registerReviveExtension(extension); }
    public void register(ReviveItemProvider provider) { BetterReviveApi.registerReviveItemProvider(provider); }
}
