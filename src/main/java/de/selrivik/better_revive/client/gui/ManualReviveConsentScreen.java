/*
 * Asks the player to accept, reject or block a manual revive request while counting down a timeout
 * clamped to 1 to 300 seconds. The three buttons, the timeout in tick, cancelFromServer and
 * onClose all go through answer. answer passes one value to the callback at most once, guarded by
 * the answered flag. matches lets a caller check whether this screen belongs to a given request
 * id.
 */
package de.selrivik.better_revive.client.gui;

import de.selrivik.better_revive.network.ModNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ManualReviveConsentScreen extends ScaledReviveScreen {
    private static final int WIDTH = 430;
    private static final int HEIGHT = 240;

    private final IntConsumer callback;
    private final Component heading;
    private final Component question;
    private final Component yesLabel;
    private final Component noLabel;
    private final Component blockLabel;
    private final UUID requestId;
    private final long expiresAtMs;
    private boolean answered;

    public ManualReviveConsentScreen(IntConsumer callback, Component heading, Component question,
                                     Component yesLabel, Component noLabel, Component blockLabel,
                                     UUID requestId, int timeoutSeconds) {
        super(heading, WIDTH, HEIGHT);
        this.callback = callback;
        this.heading = heading;
        this.question = question;
        this.yesLabel = yesLabel;
        this.noLabel = noLabel;
        this.blockLabel = blockLabel;
        this.requestId = requestId;
        // Out-of-range timeouts are clamped: 0 becomes 1 second, and 600 becomes 300.
        this.expiresAtMs = System.currentTimeMillis() + Math.max(1, Math.min(300, timeoutSeconds)) * 1000L;
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        int buttonWidth = 180;
        addRenderableWidget(Button.builder(this.yesLabel, button -> answer(ModNetworking.ManualReviveConsentPayload.ACCEPT))
                .bounds(left + 30, top + 158, buttonWidth, 24).build());
        addRenderableWidget(Button.builder(this.noLabel, button -> answer(ModNetworking.ManualReviveConsentPayload.REJECT))
                .bounds(left + 220, top + 158, buttonWidth, 24).build());
        addRenderableWidget(Button.builder(this.blockLabel, button -> answer(ModNetworking.ManualReviveConsentPayload.BLOCK))
                .bounds(left + 30, top + 190, WIDTH - 60, 24).build());
    }

    @Override
    public void tick() {
        super.tick();
        // When the deadline passes unanswered, it is treated as a rejection.
        if (!this.answered && System.currentTimeMillis() >= this.expiresAtMs) {
            answer(ModNetworking.ManualReviveConsentPayload.REJECT);
        }
    }

    @Override
    protected void extractReviveRenderState(GuiGraphicsExtractor graphics,
                                            int mouseX, int mouseY, float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        graphics.centeredText(this.font, ReviveUi.fit(this.font, this.heading, WIDTH - 56),
                left + WIDTH / 2, top + 24, ReviveUi.HEADING);
        graphics.fill(left + 24, top + 54, left + WIDTH - 24, top + 56, ReviveUi.DIVIDER);

        List<String> lines = wrap(this.question.getString(), WIDTH - 68);
        // The question block is shifted up 6 px per extra line, so three lines start at top + 72
        // and stay roughly centered around top + 84.
        int y = top + 84 - Math.max(0, lines.size() - 1) * 6;
        for (String line : lines) {
            graphics.centeredText(this.font, line, left + WIDTH / 2, y, ReviveUi.TEXT);
            y += 14;
        }

        int remaining = remainingSeconds();
        graphics.centeredText(this.font, "⏱ " + remaining + " s", left + WIDTH / 2, top + 128,
                remaining <= 5 ? 0xFFFF8A80 : 0xFFD3B981);
        this.extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String probe = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && this.font.width(probe) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        // Blank text still yields one empty line, so callers always get at least one line to draw.
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    private int remainingSeconds() {
        long millis = this.expiresAtMs - System.currentTimeMillis();
        // Rounds up, so 1 ms left shows 1 s; it reads 0 only once the deadline has passed.
        return millis <= 0L ? 0 : (int) ((millis + 999L) / 1000L);
    }

    public boolean matches(UUID otherRequestId) {
        // A null id never matches.
        return this.requestId.equals(otherRequestId);
    }

    public void cancelFromServer() {
        answer(ModNetworking.ManualReviveConsentPayload.REJECT);
    }

    private void answer(int value) {
        // Later calls are ignored, so a rejection from timeout, close or server cancel cannot
        // follow an earlier answer.
        if (this.answered) return;
        this.answered = true;
        this.callback.accept(value);
    }

    @Override
    public void onClose() {
        // Closing the screen counts as a rejection unless an answer was already given.
        answer(ModNetworking.ManualReviveConsentPayload.REJECT);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
