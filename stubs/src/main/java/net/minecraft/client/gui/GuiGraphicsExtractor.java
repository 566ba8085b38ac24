// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor: only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/** Nothing is drawn: each text and fill call is recorded so a screen's output can be read. */
public class GuiGraphicsExtractor {
    public record DrawnText(String text, int x, int y, int color) {}
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    /**
     * Nothing on this pose stack moves what is recorded: text and fills keep the coordinates
     * passed in, while the game applies the pose when drawing.
     */
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(new DrawnText(text, x - font.width(text) / 2, y, color));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /**
     * The shadow flag is dropped, so a recorded text does not show whether the game would draw a
     * shadow.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x, y, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public List<DrawnText> texts() {
        return texts;
    }

    /** Only the strings, in drawing order. */
    public List<String> strings() {
        return texts.stream().map(DrawnText::text).toList();
    }

    public List<Fill> fills() {
        return fills;
    }
}
