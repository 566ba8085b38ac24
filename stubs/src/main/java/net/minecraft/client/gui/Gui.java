// Stand-in for net.minecraft.client.gui.Gui: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** The old screen is removed, the new one (if any) is laid out with the window size. */
    public void setScreen(Screen next) {
        Screen old = this.screen;
        this.screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(minecraft, minecraft.getGuiWidth(), minecraft.getGuiHeight());
    }
}
