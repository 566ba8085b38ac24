package de.selrivik.better_revive.api.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * API for custom pages inside the Better Revive admin UI.
 */
public interface AdminMenuExtension {
    /** Stable registry-style identifier for this extension. */
    String id();

    /** Label shown in the admin menu. */
    Component title();

    /** Optional supporting text shown in the admin menu. */
    default Component description() {
        // An empty component means the extension has no supporting text, so implementations only
        // override this when they have some.
        return Component.empty();
    }

    /** Creates the page shown when the administrator opens this extension. */
    Screen createScreen(Screen parent);
}
