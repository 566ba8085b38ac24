// Stand-in for net.minecraft.client.gui.screens.DeathScreen: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Two buttons, 200x20, centred: respawn at height/4 + 72 and title screen at height/4 + 96.
 * init, tick, isPauseScreen and extractRenderState are declared here (the mod's mixin targets them).
 */
public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;
    private final LocalPlayer player;

    public DeathScreen(Component causeOfDeath, boolean hardcore, LocalPlayer player) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
        this.player = player;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable(hardcore ? "deathScreen.spectate" : "deathScreen.respawn"),
                b -> {
                    if (player != null) player.respawn();
                    minecraft.setScreenAndShow(null);
                }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"), b -> toTitleScreen())
                .bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
    }

    private void toTitleScreen() {
        if (hardcore) {
            minecraft.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")), false);
            minecraft.setScreenAndShow(new TitleScreen());
            return;
        }
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                minecraft.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")), false);
                minecraft.setScreenAndShow(new TitleScreen());
            } else {
                if (player != null) player.respawn();
                minecraft.setScreenAndShow(null);
            }
        }, Component.translatable("deathScreen.quit.confirm"), Component.empty(),
                Component.translatable("deathScreen.titleScreen"), Component.translatable("deathScreen.respawn")));
    }

    /**
     * The buttons are active at once; the real DeathScreen keeps them disabled for its first 20
     * ticks.
     */
    @Override
    public void tick() {
        // Nothing changes over time on this screen.
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 30, 0xFFFFFFFF);
        // No score line is drawn; the real DeathScreen also shows the player's score below the
        // cause.
        if (causeOfDeath != null) graphics.centeredText(font, causeOfDeath, width / 2, 85, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public boolean isHardcore() {
        return hardcore;
    }
}
