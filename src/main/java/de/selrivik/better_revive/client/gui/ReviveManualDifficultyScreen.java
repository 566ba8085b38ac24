/*
 * Lets an admin edit four integer percentages and one on/off flag for manual revive difficulty,
 * then hands them back to the parent admin screen. The constructor takes the starting values and
 * init() puts them into four text boxes and a toggle button. save() parses and range-checks the
 * boxes. On success it calls the parent's updateManualDifficulty and shows the parent again. On
 * failure it sets a flag that makes the render pass print the allowed ranges. The Back button and
 * onClose return to the parent without passing any values.
 */
package de.selrivik.better_revive.client.gui;

import de.selrivik.better_revive.config.ManualReviveDifficultyConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class ReviveManualDifficultyScreen extends ScaledReviveScreen {
    private static final int WIDTH = 440;
    private static final int HEIGHT = 390;
    private final ReviveAdminScreen parent;
    /**
     * Starting values only: each init() writes them into the boxes, and save() reads the boxes,
     * never these fields.
     */
    private final int speedPercent;
    private final int speedIncreasePercent;
    private final int maximumSpeedPercent;
    private final int targetVariationPercent;
    /**
     * Not final because toggleDirection flips it. save() passes this field, so a toggled value
     * survives a re-init, while the boxes are refilled from the final fields.
     */
    private boolean alternatingDirection;
    private EditBox speedBox;
    private EditBox speedIncreaseBox;
    private EditBox maximumSpeedBox;
    private EditBox variationBox;
    private Button directionButton;
    /**
     * Set by save() on any parse or range failure and read by the render pass to show the error
     * line. Nothing in this screen clears it.
     */
    private boolean invalid;

    ReviveManualDifficultyScreen(ReviveAdminScreen parent, int speedPercent, int speedIncreasePercent,
            int maximumSpeedPercent, int targetVariationPercent, boolean alternatingDirection) {
        super(ReviveUi.text("screen.better_revive.admin.manual.difficulty_title"), WIDTH, HEIGHT);
        this.parent = parent;
        this.speedPercent = speedPercent;
        this.speedIncreasePercent = speedIncreasePercent;
        this.maximumSpeedPercent = maximumSpeedPercent;
        this.targetVariationPercent = targetVariationPercent;
        this.alternatingDirection = alternatingDirection;
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        // The boxes share x 302 and width 94 and are spaced 46 design pixels apart. Their labels
        // are drawn at x 36, two pixels lower, in extractReviveRenderState, so both must move
        // together.
        speedBox = addRenderableWidget(new EditBox(font, left + 302, top + 84, 94, 20,
                ReviveUi.text("screen.better_revive.admin.manual.speed")));
        // The three-character cap keeps entries to values like "999" or "-99", so parsing stays
        // well within int range.
        speedBox.setMaxLength(3);
        speedBox.setValue(Integer.toString(speedPercent));
        speedIncreaseBox = addRenderableWidget(new EditBox(font, left + 302, top + 130, 94, 20,
                ReviveUi.text("screen.better_revive.admin.manual.speed_increase")));
        speedIncreaseBox.setMaxLength(3);
        speedIncreaseBox.setValue(Integer.toString(speedIncreasePercent));
        maximumSpeedBox = addRenderableWidget(new EditBox(font, left + 302, top + 176, 94, 20,
                ReviveUi.text("screen.better_revive.admin.manual.maximum_speed")));
        maximumSpeedBox.setMaxLength(3);
        maximumSpeedBox.setValue(Integer.toString(maximumSpeedPercent));
        variationBox = addRenderableWidget(new EditBox(font, left + 302, top + 222, 94, 20,
                ReviveUi.text("screen.better_revive.admin.manual.target_variation")));
        variationBox.setMaxLength(3);
        variationBox.setValue(Integer.toString(targetVariationPercent));
        // Kept in a field so toggleDirection can replace the button's label.
        directionButton = addRenderableWidget(Button.builder(
                directionLabel(), ignored -> toggleDirection()).bounds(left + 36, top + 270, 360, 20).build());
        addRenderableWidget(Button.builder(
                ReviveUi.text("screen.better_revive.admin.manual.difficulty_save"), ignored -> save())
                .bounds(left + 76, top + 348, 130, 20).build());
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.selection_back"),
                ignored -> onClose()).bounds(left + 234, top + 348, 130, 20).build());
    }

    /**
     * Builds the translated label, with the current on/off text as its argument.
     */
    private Component directionLabel() {
        return ReviveUi.text("screen.better_revive.admin.manual.alternating_direction",
                ReviveUi.onOff(alternatingDirection));
    }

    private void toggleDirection() {
        alternatingDirection = !alternatingDirection;
        // The button holds the Component it was given, so the label must be rebuilt after each
        // flip.
        directionButton.setMessage(directionLabel());
    }

    private void save() {
        try {
            // All four boxes are parsed before any range check. One empty or non-numeric box, such
            // as "" or "1a", throws and lands in the catch, with nothing passed on.
            int speed = Integer.parseInt(speedBox.getValue().trim());
            int speedIncrease = Integer.parseInt(speedIncreaseBox.getValue().trim());
            int maximumSpeed = Integer.parseInt(maximumSpeedBox.getValue().trim());
            int variation = Integer.parseInt(variationBox.getValue().trim());
            // Maximum speed is checked against the entered speed rather than MIN_SPEED_PERCENT.
            // Since speed is already at least the minimum, the maximum is too. Example: speed 80
            // with maximum 60 is rejected.
            if (speed < ManualReviveDifficultyConfig.MIN_SPEED_PERCENT
                    || speed > ManualReviveDifficultyConfig.MAX_SPEED_PERCENT
                    || speedIncrease < ManualReviveDifficultyConfig.MIN_SPEED_INCREASE_PERCENT
                    || speedIncrease > ManualReviveDifficultyConfig.MAX_SPEED_INCREASE_PERCENT
                    || maximumSpeed < speed || maximumSpeed > ManualReviveDifficultyConfig.MAX_SPEED_PERCENT
                    || variation < ManualReviveDifficultyConfig.MIN_VARIATION_PERCENT
                    || variation > ManualReviveDifficultyConfig.MAX_VARIATION_PERCENT) {
                invalid = true;
                return;
            }
            // Reached only when every check passes. The parent receives the values and the current
            // toggle state before it is shown again.
            parent.updateManualDifficulty(speed, speedIncrease, maximumSpeed, variation, alternatingDirection);
            minecraft.gui.setScreen(parent);
        } catch (NumberFormatException ignored) {
            invalid = true;
        }
    }

    @Override
    protected void extractReviveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        // The panel and its border are drawn first so the labels and hints land on top of them.
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.difficulty_heading"),
                left + 24, top + 20, ReviveUi.HEADING, true);
        // The subtitle is trimmed to the panel width less 24 pixels of margin on each side.
        graphics.text(font, ReviveUi.fit(font, ReviveUi.text("screen.better_revive.admin.manual.difficulty_subtitle"),
                WIDTH - 48), left + 24, top + 45, ReviveUi.MUTED, true);
        graphics.fill(left + 20, top + 66, left + WIDTH - 20, top + 68, ReviveUi.DIVIDER);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.speed"),
                left + 36, top + 86, ReviveUi.TEXT, true);
        graphics.text(font, ReviveUi.fit(font, ReviveUi.text("screen.better_revive.admin.manual.speed_hint"), 250),
                left + 36, top + 107, ReviveUi.MUTED, true);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.speed_increase"),
                left + 36, top + 132, ReviveUi.TEXT, true);
        graphics.text(font, ReviveUi.fit(font, ReviveUi.text("screen.better_revive.admin.manual.speed_increase_hint"), 250),
                left + 36, top + 153, ReviveUi.MUTED, true);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.maximum_speed"),
                left + 36, top + 178, ReviveUi.TEXT, true);
        graphics.text(font, ReviveUi.fit(font, ReviveUi.text("screen.better_revive.admin.manual.maximum_speed_hint"), 250),
                left + 36, top + 199, ReviveUi.MUTED, true);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.target_variation"),
                left + 36, top + 224, ReviveUi.TEXT, true);
        graphics.text(font, ReviveUi.fit(font, ReviveUi.text("screen.better_revive.admin.manual.target_variation_hint"), 360),
                left + 36, top + 245, ReviveUi.MUTED, true);
        graphics.text(font, ReviveUi.fit(font,
                        ReviveUi.text("screen.better_revive.admin.manual.alternating_direction_hint"), 360),
                left + 36, top + 295, ReviveUi.MUTED, true);
        if (invalid) {
            // These limit arguments repeat the bounds checked in save().
            graphics.centeredText(font, ReviveUi.text("screen.better_revive.admin.manual.difficulty_invalid",
                            ManualReviveDifficultyConfig.MIN_SPEED_PERCENT, ManualReviveDifficultyConfig.MAX_SPEED_PERCENT,
                            ManualReviveDifficultyConfig.MIN_SPEED_INCREASE_PERCENT,
                            ManualReviveDifficultyConfig.MAX_SPEED_INCREASE_PERCENT,
                            ManualReviveDifficultyConfig.MIN_VARIATION_PERCENT,
                            ManualReviveDifficultyConfig.MAX_VARIATION_PERCENT), left + 220, top + 323, ReviveUi.ERROR);
        }
        // Widgets are drawn last so the boxes and buttons sit over the panel.
        extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Returns without calling updateManualDifficulty, so unsaved edits are not passed on.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while this screen is open.
        return false;
    }
}
