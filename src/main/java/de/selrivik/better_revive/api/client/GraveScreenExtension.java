package de.selrivik.better_revive.api.client;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Context-aware information provider for the grave selection screen.
 */
public interface GraveScreenExtension {
    /** Stable registry-style identifier for this extension. */
    String id();

    /** Returns additional lines for the supplied grave context. */
    List<Component> extraLines(GraveScreenContext context);
}
