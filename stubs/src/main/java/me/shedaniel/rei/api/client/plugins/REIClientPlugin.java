// Stand-in for me.shedaniel.rei.api.client.plugins.REIClientPlugin: only what the mod calls.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;

public interface REIClientPlugin {
    default void registerDisplays(DisplayRegistry registry) {
    }
}
