// Stand-in for net.minecraft.client.gui.screens.Screen: only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and builds its widgets from scratch. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        focused = null;
        children.clear();
        renderables.clear();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener listener) {
        children.remove(listener);
        renderables.remove(listener);
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    public void tick() {
    }

    /** Called when another screen replaces this one. */
    public void removed() {
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Records the widgets' text; subclasses add their own before or after. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** The child that keys go to: the one last given focus through the screen, not a widget's own flag. */
    public GuiEventListener getFocused() {
        return children.contains(focused) ? focused : null;
    }

    public void setFocused(GuiEventListener focused) {
        this.focused = focused;
        for (GuiEventListener child : children) {
            child.setFocused(child == focused);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                if (children.contains(child)) setFocused(child);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags go to the focused child with any button and without a prior press; the real Screen
        // forwards only left-button drags begun by a click on a child.
        GuiEventListener focused = getFocused();
        return focused != null && focused.mouseDragged(event, dragX, dragY);
    }

    public void mouseMoved(double mouseX, double mouseY) {
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen (if allowed); other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and arrow keys do not move focus here; the real Screen uses them to move focus
        // between widgets.
        GuiEventListener focused = getFocused();
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.charTyped(event);
    }
}
