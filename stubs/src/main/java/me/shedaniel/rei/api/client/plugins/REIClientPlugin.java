// Stand-in for me.shedaniel.rei.api.client.plugins.REIClientPlugin: only what the mod calls.
package me.shedaniel.rei.api.client.plugins;

public interface REIClientPlugin {
}
