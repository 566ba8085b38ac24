/*
 * An editor for one manual-revive effect's duration and level. It prefills both boxes from the
 * effect, showing the level one higher than the stored amplifier. On save it checks the numbers,
 * passes them to the parent screen, and returns there. Invalid input keeps the screen open and
 * shows the allowed ranges.
 */
package de.selrivik.better_revive.client.gui;

import de.selrivik.better_revive.config.ManualReviveEffectConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

final class ReviveEffectEditorScreen extends ScaledReviveScreen {
    private static final int WIDTH = 360, HEIGHT = 230;
    private final ReviveAdminScreen parent;
    private final ManualReviveEffectConfig effect;
    private EditBox durationBox, levelBox;
    /**
     * Once set it is never cleared here, so the error line stays until a save succeeds and the
     * screen is left.
     */
    private boolean invalid;

    ReviveEffectEditorScreen(ReviveAdminScreen parent, ManualReviveEffectConfig effect) {
        super(ReviveUi.text("screen.better_revive.admin.manual.edit_effect_title"), WIDTH, HEIGHT);
        this.parent = parent; this.effect = effect;
    }

    @Override protected void init() {
        int left = uiLeft(), top = uiTop();
        durationBox = addRenderableWidget(new EditBox(font, left + 210, top + 92, 100, 20, ReviveUi.text("screen.better_revive.admin.manual.effect_duration")));
        // Four characters allow durations up to 9999 seconds to be typed.
        durationBox.setMaxLength(4); durationBox.setValue(Integer.toString(effect.durationSeconds()));
        levelBox = addRenderableWidget(new EditBox(font, left + 210, top + 126, 100, 20, ReviveUi.text("screen.better_revive.admin.manual.effect_level")));
        // The amplifier is zero-based but shown as a level from 1, so amplifier 0 appears as 1;
        // two characters allow 10.
        levelBox.setMaxLength(2); levelBox.setValue(Integer.toString(effect.amplifier() + 1));
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.manual.effect_save"), ignored -> save()).bounds(left + 42, top + 174, 130, 20).build());
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.selection_back"), ignored -> onClose()).bounds(left + 188, top + 174, 130, 20).build());
    }

    private void save() {
        try {
            // Surrounding spaces are trimmed first; empty or non-numeric text ends in the catch
            // and sets invalid.
            int duration = Integer.parseInt(durationBox.getValue().trim());
            int level = Integer.parseInt(levelBox.getValue().trim());
            // Out-of-range input keeps the screen open with a message and sends nothing. These
            // bounds must match the numbers shown in extractReviveRenderState.
            if (duration < ManualReviveEffectConfig.MIN_DURATION_SECONDS || duration > ManualReviveEffectConfig.MAX_DURATION_SECONDS || level < 1 || level > 10) { invalid = true; return; }
            // Converts back to an amplifier, so a typed level of 3 is stored as 2.
            parent.upsertManualEffect(effect.effectId(), duration, level - 1); minecraft.gui.setScreen(parent);
        } catch (NumberFormatException ignored) { invalid = true; }
    }

    @Override protected void extractReviveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft(), top = uiTop();
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.edit_effect_heading"), left + 24, top + 20, ReviveUi.HEADING, true);
        // The readable name is followed by the raw identifier in brackets, fitted to the panel
        // width minus 48.
        graphics.text(font, ReviveUi.fit(font, ReviveAdminScreen.readableName(effect.effectId()) + "  [" + effect.effectId() + "]", WIDTH - 48), left + 24, top + 48, ReviveUi.TEXT, true);
        graphics.fill(left + 20, top + 66, left + WIDTH - 20, top + 68, ReviveUi.DIVIDER);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.effect_duration"), left + 42, top + 98, ReviveUi.TEXT, true);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.effect_level"), left + 42, top + 132, ReviveUi.TEXT, true);
        if (invalid) graphics.centeredText(font, ReviveUi.text("screen.better_revive.admin.manual.effect_invalid", ManualReviveEffectConfig.MIN_DURATION_SECONDS, ManualReviveEffectConfig.MAX_DURATION_SECONDS, 1, 10), left + WIDTH / 2, top + 154, ReviveUi.ERROR);
        extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Leaving without saving returns to the parent and changes nothing.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
