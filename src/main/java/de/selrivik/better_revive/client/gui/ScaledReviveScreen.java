/*
 * Base for dialogs laid out at a fixed design size. It computes a scale factor from the screen's
 * width and height, scales the pose for the subclass's render pass and divides mouse coordinates
 * by the same factor before passing them on. Subclasses draw through extractReviveRenderState,
 * must call extractReviveChildren for their widgets and handle scrolling through
 * mouseScrolledInReviveUi, because the input and render methods here are final. The scale is
 * recomputed on every call, so drawing and input use the current size.
 */
package de.selrivik.better_revive.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Rendert BetterRevive-Dialoge mit konstanten logischen Pixeln. Eingabekoordinaten
 * werden dafür vor der Weiterleitung an Vanilla-Widgets korrekt umgerechnet.
 */
abstract class ScaledReviveScreen extends Screen {
    private static final int SCREEN_MARGIN = 8;

    private final int designWidth;
    private final int designHeight;

    protected ScaledReviveScreen(Component title, int designWidth, int designHeight) {
        super(title);
        this.designWidth = designWidth;
        this.designHeight = designHeight;
    }

    protected final float reviveUiScale() {
        // A zero size falls back to 1, which also avoids negative ratios.
        if (width <= 0 || height <= 0) {
            return 1.0F;
        }
        float horizontal = (float) (width - SCREEN_MARGIN) / designWidth;
        float vertical = (float) (height - SCREEN_MARGIN) / designHeight;
        // The scale is the smaller of the two available-to-design ratios after an 8-pixel margin,
        // capped at 1 so the UI is never enlarged and floored at 0.35. Example: 300x250 against
        // 440x390 gives min(292/440, 242/390), about 0.62.
        return Math.max(0.35F, Math.min(1.0F, Math.min(horizontal, vertical)));
    }

    protected final int uiCanvasWidth() {
        // The canvas size in design pixels. Example: 300 / 0.62 is about 484, so uiLeft is (484 -
        // 440) / 2 = 22.
        return Math.round(width / reviveUiScale());
    }

    protected final int uiCanvasHeight() {
        return Math.round(height / reviveUiScale());
    }

    protected final int uiLeft() {
        // Can be negative once the 0.35 floor leaves the canvas smaller than the design.
        return (uiCanvasWidth() - designWidth) / 2;
    }

    protected final int uiTop() {
        return (uiCanvasHeight() - designHeight) / 2;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        float scale = reviveUiScale();
        int scaledMouseX = Math.round(mouseX / scale);
        int scaledMouseY = Math.round(mouseY / scale);
        // The push and pop keep the scaling from affecting anything drawn after this screen.
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        extractReviveRenderState(graphics, scaledMouseX, scaledMouseY, partialTick);
        graphics.pose().popMatrix();
    }

    protected abstract void extractReviveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick);

    /**
     * Render-Methode der normalen Kinder, ohne erneut den Revive-Zeichenkontext anzuwenden.
     */
    protected final void extractReviveChildren(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Calls Screen's own render directly, so the widgets draw inside the already-scaled pose
        // instead of passing through the final override again.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(scaled(event), doubleClick);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(scaled(event));
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        float scale = reviveUiScale();
        // Drag deltas are divided as well so dragging matches the scaled widget positions.
        return super.mouseDragged(scaled(event), dragX / scale, dragY / scale);
    }

    @Override
    public final void mouseMoved(double mouseX, double mouseY) {
        float scale = reviveUiScale();
        super.mouseMoved(mouseX / scale, mouseY / scale);
    }

    @Override
    public final boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        float scale = reviveUiScale();
        return mouseScrolledInReviveUi(mouseX / scale, mouseY / scale, scrollX, scrollY);
    }

    /**
     * Für Dialoge bereits skalierte Maus-Koordinaten verarbeiten.
     */
    protected boolean mouseScrolledInReviveUi(double mouseX, double mouseY, double scrollX, double scrollY) {
        // By default, the already-scaled coordinates go to Screen's normal scroll handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private MouseButtonEvent scaled(MouseButtonEvent event) {
        float scale = reviveUiScale();
        // Builds a new event with divided coordinates and keeps the original button information.
        return new MouseButtonEvent(event.x() / scale, event.y() / scale, event.buttonInfo());
    }
}
