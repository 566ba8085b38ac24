// Stand-in for me.shedaniel.rei.api.client.registry.display.DisplayRegistry: only what the mod calls.
package me.shedaniel.rei.api.client.registry.display;

public interface DisplayRegistry {
}
