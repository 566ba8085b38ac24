/*
 * Holds the ARGB colours and small drawing helpers shared by the revive dialogs. The helpers build
 * translatable text, turn a boolean into an on/off label, trim a string to a pixel width with an
 * ellipsis, and draw a filled panel with a gold border.
 */
package de.selrivik.better_revive.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Gemeinsame Farben und Zeichenhilfen der BetterRevive-Dialoge.
 */
final class ReviveUi {
    static final int GOLD = 0xFFFFC95B;
    static final int PANEL = 0xF218202D;
    static final int HEADING = 0xFFFFD98A;
    static final int TEXT = 0xFFD7DCE5;
    static final int MUTED = 0xFF8E98A7;
    static final int SECTION = 0xFFD3B981;
    static final int DIVIDER = 0xFF76592F;
    static final int SUCCESS = 0xFF8FD694;
    static final int ERROR = 0xFFFF8A80;

    private ReviveUi() {
    }

    static Component text(String key, Object... arguments) {
        return Component.translatable(key, arguments);
    }

    static Component onOff(boolean enabled) {
        return text(enabled ? "screen.better_revive.admin.on" : "screen.better_revive.admin.off");
    }

    static String fit(Font font, Component text, int maxWidth) {
        return fit(font, text.getString(), maxWidth);
    }

    static String fit(Font font, String text, int maxWidth) {
        // Text that already fits is returned unchanged.
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Cuts the text to maxWidth minus the width of "..." and then appends it, so the result
        // fits. Math.max keeps the width non-negative when maxWidth is narrower than the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    static void frame(GuiGraphicsExtractor graphics, int left, int top, int width, int height, int background) {
        graphics.fill(left, top, left + width, top + height, background);
        // Four 4-pixel gold strips are drawn over the background and overlap at the corners.
        graphics.fill(left, top, left + width, top + 4, GOLD);
        graphics.fill(left, top + height - 4, left + width, top + height, GOLD);
        graphics.fill(left, top, left + 4, top + height, GOLD);
        graphics.fill(left + width - 4, top, left + width, top + height, GOLD);
    }
}
