// Stand-in for me.shedaniel.rei.plugin.common.displays.brewing.DefaultBrewingDisplay: only what the mod calls.
package me.shedaniel.rei.plugin.common.displays.brewing;

public class DefaultBrewingDisplay {
}
