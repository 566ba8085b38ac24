/*
 * Adapts the death screen to the client-side revive state held in ReviveData. Vanilla init runs
 * first and this code runs at its tail, so the vanilla buttons already exist. They are found by
 * their exact y position, then removed, moved or replaced with buttons that send ModNetworking
 * payloads. Each tick compares ReviveData with the buttonsAdded flag and calls rebuildWidgets,
 * which reruns init with the new layout, when an offer expires or arrives or the local player is
 * really dead. The rendering hook draws the offer, timer and cooldown lines in a dark box above
 * the button column.
 */
package de.selrivik.better_revive.mixin.client;

import de.selrivik.better_revive.client.ReviveData;
import de.selrivik.better_revive.network.ModNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DeathScreen.class)
public abstract class DeathScreenMixin extends Screen {
    /**
     * Every y constant is added to height / 4. The VANILLA ones are used to find existing widgets
     * by an exact y match, so a widget placed at any other y is not found and is left alone.
     */
    @Unique
    private static final int BRV_Y_RESPAWN_VANILLA = 72;
    @Unique
    private static final int BRV_Y_TITLESCREEN_VANILLA = 96;
    @Unique
    private static final int BRV_Y_TITLESCREEN_SHIFTED = 120;
    @Unique
    private static final int BRV_Y_SLOT_TOP = 72;
    @Unique
    private static final int BRV_Y_SLOT_MIDDLE = 96;
    @Unique
    private static final int BRV_Y_OFFER_ACCEPT_LEGACY = 120;
    @Unique
    private static final int BRV_Y_OFFER_DECLINE_LEGACY = 144;
    /**
     * Set once offer buttons have been built, so the tick check rebuilds only once when an offer
     * appears; it is cleared on expiry, decline and reset so a later offer triggers a rebuild
     * again.
     */
    @Unique
    private boolean betterRevive$buttonsAdded = false;

    protected DeathScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = {"isPauseScreen"}, at = {@At("HEAD")}, cancellable = true)
    private void betterRevive$dontPause(CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value at the head skips the vanilla result, so the screen never
        // counts as a pause screen and the game keeps ticking while it is shown.
        cir.setReturnValue(false);
    }

    @Inject(method = {"tick"}, at = {@At("HEAD")})
    private void betterRevive$checkForOffer(CallbackInfo ci) {
        // The expired offer is handled before the new-offer check so that, within the same tick,
        // the flag is already false when hasOffer is read again.
        if (ReviveData.isOfferExpired()) {
            ReviveData.clearOffer();
            this.betterRevive$buttonsAdded = false;
            this.rebuildWidgets();
        }

        if (ReviveData.hasOffer() && !this.betterRevive$buttonsAdded) {
            this.betterRevive$buttonsAdded = true;
            this.rebuildWidgets();
        }

        Minecraft mc = Minecraft.getInstance();
        // A downed state while the local player is actually dead (not alive or health at zero) is
        // stale, so it is dropped and the screen rebuilt with the non-downed layout.
        if (ReviveData.isDowned() && mc.player != null) {
            if (!mc.player.isAlive() || mc.player.getHealth() <= 0.0F) {
                ReviveData.reset();
                this.betterRevive$buttonsAdded = false;
                this.rebuildWidgets();
            }
        }
    }

    @Inject(method = {"init"}, at = {@At("TAIL")})
    private void betterRevive$addWidgets(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Same staleness check as in tick, so a screen opened for a real death never shows the
        // downed buttons.
        if (ReviveData.isDowned() && mc.player != null && (!mc.player.isAlive() || mc.player.getHealth() <= 0.0F)) {
            ReviveData.reset();
        }

        boolean downed = ReviveData.isDowned();
        boolean hasOffer = ReviveData.hasOffer();
        // Layouts, as offsets from height / 4. Downed with an offer: accept at 72, decline at 96,
        // title button moved to 120. Downed with a manual session: respawn at 72, cancel helper at
        // 96, title at 120. Downed otherwise: respawn at 72, title at 96. Not downed with an
        // offer: accept at 120 and decline at 144, below the untouched vanilla buttons.
        if (downed) {
            this.betterRevive$replaceVanillaRespawnButton(hasOffer);
            if (hasOffer) {
                this.betterRevive$buttonsAdded = true;
                this.betterRevive$addDeclineButton(BRV_Y_SLOT_MIDDLE);
                // The decline button was just added at 96, but the vanilla title button was added
                // earlier and comes first in children(), so the shift moves the vanilla one to
                // 120. The replace call below then finds it there and swaps it for this mod's
                // version.
                this.betterRevive$shiftVanillaTitleScreenButton();
                this.betterRevive$replaceVanillaTitleScreenButton(BRV_Y_TITLESCREEN_SHIFTED);
            } else if (ReviveData.hasManualSession()) {
                this.betterRevive$addManualCancelButton(BRV_Y_SLOT_MIDDLE);
                this.betterRevive$shiftVanillaTitleScreenButton();
                this.betterRevive$replaceVanillaTitleScreenButton(BRV_Y_TITLESCREEN_SHIFTED);
            } else {
                this.betterRevive$replaceVanillaTitleScreenButton(BRV_Y_TITLESCREEN_VANILLA);
            }
        } else if (hasOffer) {
            this.betterRevive$buttonsAdded = true;
            this.betterRevive$addAcceptButton(BRV_Y_OFFER_ACCEPT_LEGACY);
            this.betterRevive$addDeclineButton(BRV_Y_OFFER_DECLINE_LEGACY);
        }

    }

    @Inject(method = {"extractRenderState"}, at = {@At("TAIL")})
    private void betterRevive$drawTopInfo(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        List<Component> lines = new ArrayList<>();
        if (ReviveData.hasOffer()) {
            ModNetworking.ReviveOfferPayload offer = ReviveData.getOffer();
            // A blank helper name falls back to a translated placeholder instead of showing an
            // empty name.
            Component helper = offer.helperName().isBlank() ? Component.translatable("screen.better_revive.unknown_helper") : Component.literal(offer.helperName());
            lines.add(Component.translatable("screen.better_revive.revive_offer_details", helper, offer.tier(), ReviveData.formatTime(ReviveData.getOfferRemainingSeconds())));
        }

        // When not downed, only the cooldown line can appear. When downed, the lines are stacked
        // in this order: waiting message, manual helper, grave timer, cooldown.
        if (!ReviveData.isDowned()) {
            if (ReviveData.hasCooldown()) {
                lines.add(Component.translatable("screen.better_revive.cooldown_line", ReviveData.formatTime(ReviveData.getCooldownRemainingSeconds())));
            }
        } else {
            lines.add(Component.translatable("message.better_revive.wait_for_revive"));
            if (ReviveData.hasManualSession()) {
                lines.add(Component.translatable("screen.better_revive.manual.active", ReviveData.getManualHelperName()));
            }

            if (ReviveData.hasGraveTimer()) {
                lines.add(Component.translatable("screen.better_revive.grave_timer_line", ReviveData.formatTime(ReviveData.getGraveRemainingSeconds())));
            }

            if (ReviveData.hasCooldown()) {
                lines.add(Component.translatable("screen.better_revive.cooldown_line", ReviveData.formatTime(ReviveData.getCooldownRemainingSeconds())));
            }
        }

        // The block is laid out upward from the top button slot. With height 240 and three lines:
        // buttonTopY = 60 + 72 = 132, bottomY = 132 - 9 - 8 = 115, totalHeight = 3*9 + 2*2 = 31,
        // and topY = 115 - 22 = 93. The lines are then drawn at 93, 104 and 115, so the last one
        // ends 8 px above the button.
        if (!lines.isEmpty()) {
            Objects.requireNonNull(this.font);
            int lh = 9;
            int gap = 2;
            int buttonTopY = this.height / 4 + BRV_Y_SLOT_TOP;
            int bottomY = buttonTopY - lh - 8;
            int totalHeight = lines.size() * lh + (lines.size() - 1) * gap;
            int topY = bottomY - (totalHeight - lh);
            int maxWidth = 0;

            for (Component c : lines) {
                int w = this.font.width(c);
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }

            int padX = 6;
            int padY = 3;
            // The box is centred on the screen and padded by 6 px left and right; the integer
            // halving of maxWidth can make it 1 px narrower than the text when the width is odd.
            int boxX1 = this.width / 2 - maxWidth / 2 - padX;
            int boxX2 = this.width / 2 + maxWidth / 2 + padX;
            int boxY1 = topY - padY;
            int boxY2 = topY + totalHeight + padY - 1;
            // The box is filled before the loop below draws the text, so the text sits on top of
            // it.
            ctx.fill(boxX1, boxY1, boxX2, boxY2, -1073741824);

            for (int i = 0; i < lines.size(); ++i) {
                int y = topY + i * (lh + gap);
                ctx.centeredText(this.font, lines.get(i), this.width / 2, y, -1);
            }

        }
    }

    @Unique
    private void betterRevive$replaceVanillaRespawnButton(boolean asAcceptRevive) {
        // Removes the first widget found at the respawn y, if any. The replacement is added at the
        // same y (72), so the slot is reused rather than stacked.
        int vanillaY = this.height / 4 + BRV_Y_RESPAWN_VANILLA;

        AbstractWidget toRemove = null;
        for (GuiEventListener el : this.children()) {
            if (el instanceof AbstractWidget w && w.getY() == vanillaY) {
                toRemove = w;
                break;
            }
        }
        if (toRemove != null) {
            this.removeWidget(toRemove);
        }

        int btnWidth = this.betterRevive$dynamicButtonWidth();
        int x = this.width / 2 - btnWidth / 2;
        // In a hardcore world the vanilla respawn button has already been removed at this point,
        // and nothing replaces it unless an offer is being accepted.
        if (!asAcceptRevive && Minecraft.getInstance().level != null && Minecraft.getInstance().level.getLevelData().isHardcore()) {
            return;
        }
        if (asAcceptRevive) {
            this.addRenderableWidget(Button.builder(Component.translatable("screen.better_revive.accept_revive"), button -> {
                ModNetworking.ReviveOfferPayload offer = ReviveData.getOffer();
                // Guarded because the offer may have been cleared since the button was built; with
                // no offer, the click does nothing.
                if (offer != null) ModNetworking.sendToServer(new ModNetworking.ReviveAnswerPayload(true, offer.offerId()));
            }).bounds(x, this.height / 4 + BRV_Y_SLOT_TOP, btnWidth, 20).build());
        } else {
            this.addRenderableWidget(Button.builder(Component.translatable("gui.better_revive.respawn_no_revive"), button -> {
                // Asks the server to respawn, drops all local revive state, then closes the
                // screen.
                ModNetworking.sendToServer(ModNetworking.DownedRespawnRequestPayload.INSTANCE);
                ReviveData.reset();
                Minecraft.getInstance().setScreenAndShow(null);
            }).bounds(x, this.height / 4 + BRV_Y_SLOT_TOP, btnWidth, 20).build());
        }
    }

    @Unique
    private void betterRevive$addAcceptButton(int yOffset) {
        int btnWidth = this.betterRevive$dynamicButtonWidth();
        // Used only in the not-downed layout; the downed layout builds its accept button through
        // replaceVanillaRespawnButton.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.better_revive.accept_revive"), button -> {
            ModNetworking.ReviveOfferPayload offer = ReviveData.getOffer();
            if (offer != null) {
                ModNetworking.sendToServer(new ModNetworking.ReviveAnswerPayload(true, offer.offerId()));
            }

        }).bounds(this.width / 2 - btnWidth / 2, this.height / 4 + yOffset, btnWidth, 20).build());
    }

    @Unique
    private void betterRevive$addDeclineButton(int yOffset) {
        int btnWidth = this.betterRevive$dynamicButtonWidth();
        this.addRenderableWidget(Button.builder(Component.translatable("screen.better_revive.decline_revive"), button -> {
            ModNetworking.ReviveOfferPayload offer = ReviveData.getOffer();
            if (offer != null) {
                ModNetworking.sendToServer(new ModNetworking.ReviveAnswerPayload(false, offer.offerId()));
            }

            // The offer is cleared locally even when no answer could be sent. Resetting the flag
            // before the rebuild lets a later offer rebuild the screen again.
            ReviveData.clearOffer();
            this.betterRevive$buttonsAdded = false;
            this.rebuildWidgets();
        }).bounds(this.width / 2 - btnWidth / 2, this.height / 4 + yOffset, btnWidth, 20).build());
    }

    @Unique
    private void betterRevive$addManualCancelButton(int yOffset) {
        int btnWidth = this.betterRevive$dynamicButtonWidth();
        this.addRenderableWidget(Button.builder(Component.translatable("screen.better_revive.manual.cancel_helper"), button -> {
            UUID sessionId = ReviveData.getManualSessionId();
            if (sessionId != null) {
                // The session id is read at click time, so a session cleared in the meantime sends
                // nothing. The local session is dropped either way, and the rebuild falls back to
                // the downed layout without a cancel button.
                ModNetworking.sendToServer(new ModNetworking.ManualReviveCancelPayload(sessionId, true));
            }

            ReviveData.clearManualSession();
            this.rebuildWidgets();
        }).bounds(this.width / 2 - btnWidth / 2, this.height / 4 + yOffset, btnWidth, 20).build());
    }

    @Unique
    private void betterRevive$shiftVanillaTitleScreenButton() {
        int fromY = this.height / 4 + BRV_Y_TITLESCREEN_VANILLA;
        int toY = this.height / 4 + BRV_Y_TITLESCREEN_SHIFTED;

        // Only the first child at the vanilla title y is moved; the loop stops there.
        for (GuiEventListener el : this.children()) {
            if (el instanceof AbstractWidget w && w.getY() == fromY) {
                w.setY(toY);
                break;
            }
        }

    }

    @Unique
    private void betterRevive$replaceVanillaTitleScreenButton(int yOffset) {
        // yOffset is where the button is looked for and where the new one goes. Callers pass 120
        // after shifting it, or 96 when it was left in its vanilla place.
        int vanillaY = this.height / 4 + yOffset;
        AbstractWidget toRemove = null;

        for (GuiEventListener el : this.children()) {
            if (el instanceof AbstractWidget w && w.getY() == vanillaY) {
                toRemove = w;
                break;
            }
        }

        if (toRemove != null) {
            this.removeWidget(toRemove);
        }

        int btnWidth = this.betterRevive$dynamicButtonWidth();
        int x = this.width / 2 - btnWidth / 2;
        // In a hardcore world while downed, the confirm screen offers quit or cancel: quit resets
        // state, disconnects and opens the title screen, while cancel reopens a fresh death
        // screen. Otherwise the two choices are quit and respawn. Either choice sends a respawn
        // request and resets state first; quit then disconnects, and respawn closes the screen.
        this.addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"), button -> {
            Minecraft client = Minecraft.getInstance();
            boolean hardcore = client.level != null && client.level.getLevelData().isHardcore();
            if (hardcore && ReviveData.isDowned()) {
                client.setScreenAndShow(new ConfirmScreen((confirmed) -> {
                    if (confirmed) {
                        ReviveData.reset();
                        client.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")), false);
                        client.setScreenAndShow(new TitleScreen());
                    } else {
                        client.setScreenAndShow(new DeathScreen(null, true, client.player));
                    }

                }, Component.translatable("deathScreen.quit.confirm"), Component.empty(), Component.translatable("deathScreen.titleScreen"), CommonComponents.GUI_CANCEL));
            } else {
                client.setScreenAndShow(new ConfirmScreen((confirmed) -> {
                    ModNetworking.sendToServer(ModNetworking.DownedRespawnRequestPayload.INSTANCE);
                    ReviveData.reset();
                    if (confirmed) {
                        client.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")), false);
                        client.setScreenAndShow(new TitleScreen());
                    } else {
                        client.setScreenAndShow(null);
                    }

                }, Component.translatable("deathScreen.quit.confirm"), Component.empty(), Component.translatable("deathScreen.titleScreen"), Component.translatable("deathScreen.respawn")));
            }

        }).bounds(x, this.height / 4 + yOffset, btnWidth, 20).build());
    }

    @Unique
    private int betterRevive$dynamicButtonWidth() {
        // Leaves a 20 px margin on each side, capped at 320. For example, width 300 gives 260, and
        // width 427 gives 320.
        return Math.min(this.width - 40, 320);
    }
}
