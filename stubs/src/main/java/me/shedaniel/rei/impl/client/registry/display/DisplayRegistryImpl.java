// Stand-in for me.shedaniel.rei.impl.client.registry.display.DisplayRegistryImpl: the display registry REI hands each client plugin (the host's part, and no more).
package me.shedaniel.rei.impl.client.registry.display;

import java.util.ArrayList;
import java.util.List;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.forge.REIPluginClient;

/** Keeps the displays the plugins add, in order. */
public final class DisplayRegistryImpl implements DisplayRegistry {
    private final List<Display> displays = new ArrayList<>();

    /** What REI does on Forge: takes a class annotated @REIPluginClient, creates it and lets it register its displays. */
    public static DisplayRegistryImpl loadPlugin(Class<?> pluginClass) throws ReflectiveOperationException {
        if (!pluginClass.isAnnotationPresent(REIPluginClient.class)) {
            throw new IllegalArgumentException(pluginClass.getName() + " is not annotated @REIPluginClient");
        }
        REIClientPlugin plugin = (REIClientPlugin) pluginClass.getConstructor().newInstance();
        DisplayRegistryImpl registry = new DisplayRegistryImpl();
        plugin.registerDisplays(registry);
        return registry;
    }

    @Override
    public void add(Display display) {
        displays.add(display);
    }

    public List<Display> getAll() {
        return List.copyOf(displays);
    }
}
