// Stand-in for net.minecraft.client.gui.Font: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    /** Plain metrics: a space is 4 px, every other character 6 px; § codes take no room. */
    public int width(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                i++;
            } else {
                width += c == ' ' ? 4 : 6;
            }
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text whose width is at most maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        for (int end = text.length(); end > 0; end--) {
            if (width(text.substring(0, end)) <= maxWidth) return text.substring(0, end);
        }
        return "";
    }
}
