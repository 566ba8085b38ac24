// Stand-in for dev.emi.emi.api.widget.WidgetHolder: only what the mod calls.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiStack;

public interface WidgetHolder {
    SlotWidget addSlot(EmiStack stack, int x, int y);

    void addTexture(EmiTexture texture, int x, int y);
}
