// Stand-in for me.shedaniel.rei.api.client.registry.display.DisplayRegistry: only what the mod calls.
package me.shedaniel.rei.api.client.registry.display;

import me.shedaniel.rei.api.common.display.Display;

public interface DisplayRegistry {
    void add(Display display);
}
