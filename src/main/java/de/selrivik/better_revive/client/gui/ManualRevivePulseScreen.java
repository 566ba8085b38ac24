/*
 * A client-side timing minigame for a manual revive: a needle circles a ring, and pressing the
 * button sends the needle's current angle for the current round to the server. The server answers
 * with progress payloads that update the round, hit and miss counts. The target arc and the
 * needle's motion are rebuilt each time from the session seed, round, hits and the synced
 * difficulty, so the drawn needle and the sent angle come from the same inputs. submitPulse locks
 * input until a reply arrives or 1500 ms pass, and tick re-enables the button after a 300 ms
 * cooldown. Closing the screen sends a cancel unless finish has already marked it ended.
 */
package de.selrivik.better_revive.client.gui;

import de.selrivik.better_revive.client.ClientServerConfig;
import de.selrivik.better_revive.config.ManualReviveDifficultyConfig;
import de.selrivik.better_revive.network.ModNetworking;
import de.selrivik.better_revive.util.ManualRevivePattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public final class ManualRevivePulseScreen extends ScaledReviveScreen {

    private static final int WIDTH = 430;
    private static final int HEIGHT = 330;

    private final ModNetworking.ManualReviveStartPayload start;
    /**
     * Fixed at construction and used only for the remaining-time countdown; the round clock below
     * starts from the same instant.
     */
    private final long startedAtMs = System.currentTimeMillis();

    /**
     * Reset on every progress update, so each round's needle starts again from the pattern's start
     * angle.
     */
    private long roundStartedAtMs = startedAtMs;
    private int round;
    /**
     * hits and misses mirror the last server values; an incoming payload counts as a new hit or
     * miss only when its count is larger.
     */
    private int hits;
    private int misses;
    /**
     * True from sending an input until a progress payload arrives or 1500 ms pass, and blocks
     * further input meanwhile.
     */
    private boolean waitingForServer;
    private long inputSentAtMs;
    private long nextInputAllowedAtMs;
    /**
     * Set by finish or onClose; once true, no input is sent and onClose sends no cancel.
     */
    private boolean ended;

    private Button pulseButton;

    public ManualRevivePulseScreen(ModNetworking.ManualReviveStartPayload start) {
        super(Component.translatable("screen.better_revive.manual.title"), WIDTH, HEIGHT);
        this.start = start;
    }

    @Override
    protected void init() {
        pulseButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.better_revive.manual.hit"),
                ignored -> submitPulse()
        ).bounds(uiLeft() + 115, uiTop() + 277, 200, 22).build());
        // init can run again when widgets are rebuilt, so the new button's state is recomputed
        // from the fields and stays inactive while waiting, after the end, or during the cooldown.
        pulseButton.active = !waitingForServer && !ended && System.currentTimeMillis() >= nextInputAllowedAtMs;
    }

    private void submitPulse() {
        if (waitingForServer || ended) return;
        this.waitingForServer = true;
        this.inputSentAtMs = System.currentTimeMillis();
        // Sets a 300 ms cooldown; the button is re-enabled only after it has passed, either in
        // updateProgress or in tick.
        this.nextInputAllowedAtMs = inputSentAtMs + 300L;
        pulseButton.active = false;
        // The angle is sampled at the moment of sending, and the round number is sent with it.
        ModNetworking.sendToServer(new ModNetworking.ManualReviveInputPayload(
                start.sessionId(),
                round,
                currentAngle()
        ));
    }

    public void updateProgress(ModNetworking.ManualReviveProgressPayload payload) {
        // Ignores progress for any other session.
        if (!start.sessionId().equals(payload.sessionId())) return;
        // If both counts rise in one payload, the hit sound plays.
        boolean successfulHit = payload.hits() > hits;
        boolean missed = payload.misses() > misses;

        if (successfulHit || missed) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    successfulHit ? SoundEvents.EXPERIENCE_ORB_PICKUP : SoundEvents.DISPENSER_FAIL,
                    successfulHit ? 1.35F : 0.65F,
                    successfulHit ? 0.70F : 0.85F
            ));
        }

        this.round = payload.round();
        this.hits = payload.hits();
        this.misses = payload.misses();
        this.roundStartedAtMs = System.currentTimeMillis();
        this.waitingForServer = false;
        // pulseButton can still be null if progress arrives before init; when the cooldown has not
        // passed yet, tick re-enables the button later.
        if (pulseButton != null) pulseButton.active = System.currentTimeMillis() >= nextInputAllowedAtMs;
    }

    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        // Lets the player retry if no reply arrives within 1500 ms; round and counts stay
        // unchanged.
        if (waitingForServer && !ended && now - inputSentAtMs >= 1500L) {
            waitingForServer = false;
        }
        // Re-enables the button once the cooldown is over and no reply is pending.
        if (!waitingForServer && !ended && pulseButton != null
                && !pulseButton.active && now >= nextInputAllowedAtMs) {
            pulseButton.active = true;
        }
    }

    public void finish(int reason) {
        // ended is set before the screen is cleared, so the onClose check never sends a cancel for
        // a finished session.
        ended = true;
        minecraft.gui.setScreen(null);
    }

    /**
     * Angle is start plus or minus elapsed seconds times rotations per second times 360, then
     * normalized; for example, 0.5 rotations per second after 1.5 s moves 270 degrees, so a
     * clockwise start of 30 gives 300.
     */
    private double currentAngle() {
        ManualReviveDifficultyConfig difficulty = ClientServerConfig.manualDifficulty();
        ManualRevivePattern.Round pattern = ManualRevivePattern.round(
                start.seed(), round, hits,
                difficulty.speedPercent(),
                difficulty.speedIncreasePercent(),
                difficulty.maximumSpeedPercent(),
                difficulty.targetVariationPercent(),
                difficulty.alternatingDirection()
        );
        double seconds = (System.currentTimeMillis() - roundStartedAtMs) / 1000.0;
        double movement = seconds * pattern.rotationsPerSecond() * 360.0;
        return ManualRevivePattern.normalize(pattern.startAngle() + (pattern.clockwise() ? movement : -movement));
    }

    @Override
    protected void extractReviveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft(), top = uiTop();
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        graphics.centeredText(font, Component.translatable("screen.better_revive.manual.title"),
                left + WIDTH / 2, top + 20, ReviveUi.HEADING);
        graphics.centeredText(font, Component.translatable("screen.better_revive.manual.target", start.targetName()),
                left + WIDTH / 2, top + 42, ReviveUi.TEXT);
        graphics.fill(left + 24, top + 60, left + WIDTH - 24, top + 62, ReviveUi.DIVIDER);

        int centerX = left + WIDTH / 2;
        int centerY = top + 165;
        int radius = 78;
        ManualReviveDifficultyConfig difficulty = ClientServerConfig.manualDifficulty();
        ManualRevivePattern.Round pattern = ManualRevivePattern.round(
                start.seed(), round, hits,
                difficulty.speedPercent(),
                difficulty.speedIncreasePercent(),
                difficulty.maximumSpeedPercent(),
                difficulty.targetVariationPercent(),
                difficulty.alternatingDirection()
        );

        // Draws 120 dots, one every 3 degrees, and colours a dot gold when its distance to the
        // target angle is within the pattern's half width.
        for (int degree = 0; degree < 360; degree += 3) {
            // Subtracting 90 puts 0 degrees at the top, and because screen y grows downward,
            // rising angles run clockwise.
            double radians = Math.toRadians(degree - 90);
            int x = centerX + (int) Math.round(Math.cos(radians) * radius);
            int y = centerY + (int) Math.round(Math.sin(radians) * radius);
            int color = ManualRevivePattern.distance(degree, pattern.targetAngle()) <= pattern.halfWidth()
                    ? ReviveUi.GOLD : 0xff596273;
            graphics.fill(x - 2, y - 2, x + 3, y + 3, color);
        }
        double needleRadians = Math.toRadians(currentAngle() - 90.0);
        int needleX = centerX + (int) Math.round(Math.cos(needleRadians) * radius);
        int needleY = centerY + (int) Math.round(Math.sin(needleRadians) * radius);
        graphics.fill(needleX - 5, needleY - 5, needleX + 6, needleY + 6, 0xff8fd694);
        graphics.fill(centerX - 3, centerY - 3, centerX + 4, centerY + 4, 0xffd7dce5);

        // Whole elapsed seconds are subtracted and the result is clamped at zero, so the display
        // stops at 0 rather than going negative.
        int remaining = Math.max(0, start.durationSeconds() - (int) ((System.currentTimeMillis() - startedAtMs) / 1000L));
        graphics.centeredText(font, Component.translatable("screen.better_revive.manual.progress",
                hits, start.requiredHits(), misses, start.allowedMisses(), remaining), centerX, top + 252, ReviveUi.TEXT);
        extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // The cancel is sent at most once, and only when the session was not already ended.
        if (!ended) {
            ended = true;
            ModNetworking.sendToServer(new ModNetworking.ManualReviveCancelPayload(
                    start.sessionId(), false
            ));
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
