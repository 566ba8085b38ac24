/*
 * A confirmation dialog for an admin action: it holds the action payload and sends it only through
 * the parent admin screen when Confirm is pressed. Both buttons and closing the dialog return to
 * the same parent screen instance, so that screen keeps its state, and cancelling sends nothing.
 */
package de.selrivik.better_revive.client.gui;

import de.selrivik.better_revive.network.ModNetworking;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class ReviveConfirmationScreen extends ScaledReviveScreen {
    private static final int WIDTH = 390, HEIGHT = 190;
    private final ReviveAdminScreen parent;
    /**
     * Held unsent until confirm.
     */
    private final ModNetworking.AdminMenuActionPayload action;
    private final Component question, warning;

    ReviveConfirmationScreen(ReviveAdminScreen parent, ModNetworking.AdminMenuActionPayload action, Component question, Component warning) {
        super(ReviveUi.text("screen.better_revive.admin.confirm.title"), WIDTH, HEIGHT); this.parent = parent; this.action = action; this.question = question; this.warning = warning;
    }

    @Override protected void init() {
        int left = uiLeft(), top = uiTop();
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.confirm.confirm"), ignored -> confirm()).bounds(left + 34, top + 137, 152, 20).build());
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.confirm.cancel"), ignored -> onClose()).bounds(left + 204, top + 137, 152, 20).build());
    }

    /**
     * The parent sends the action and is given the status text to show, then becomes the screen
     * again.
     */
    private void confirm() { parent.sendAction(action, ReviveUi.text("screen.better_revive.admin.action_sent")); minecraft.gui.setScreen(parent); }

    @Override protected void extractReviveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft(), top = uiTop();
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.confirm.heading"), left + 28, top + 22, ReviveUi.HEADING, true);
        graphics.fill(left + 24, top + 45, left + WIDTH - 24, top + 47, ReviveUi.DIVIDER);
        // Both lines are fitted to the panel width minus 28 units of margin on each side.
        graphics.centeredText(font, ReviveUi.fit(font, question, WIDTH - 56), left + WIDTH / 2, top + 72, ReviveUi.TEXT);
        graphics.centeredText(font, ReviveUi.fit(font, warning, WIDTH - 56), left + WIDTH / 2, top + 96, 0xffff8a80);
        extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Escape returns to the parent instead of closing all screens.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
