// Stand-in for me.shedaniel.rei.api.common.display.Display: only what the mod calls.
package me.shedaniel.rei.api.common.display;

public interface Display {
}
