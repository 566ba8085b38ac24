package de.selrivik.better_revive.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The local player "alice" on a client started with a local server: ticks the game, reads and drives the open screen. */
final class LocalClient implements AutoCloseable {
    static final Minecraft MC = Minecraft.getInstance();
    final MinecraftServer server;
    final ServerPlayer player;

    private LocalClient(ServerPlayer player) {
        this.server = player.level().getServer();
        this.player = player;
    }

    static LocalClient start(Path dir, String world, boolean hardcore) throws Exception {
        MC.resize(960, 540); // GUI size of a 1920x1080 window at scale 2: the mod's dialogs draw unscaled
        LocalClient client = new LocalClient(Main.startLocal(dir.resolve(world), dir.resolve("config"), hardcore, "alice"));
        client.tick(1);
        return client;
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) Main.tick(server);
    }

    /** A player's pace between two answers: the server drops a repeat within its rate limit (up to 250 ms). */
    static void pause() throws InterruptedException {
        Thread.sleep(260);
    }

    /** Lethal damage while carrying 5 dirt: the grave keeps it and the player is downed instead of dying. */
    void die(ServerPlayer who) {
        who.getInventory().add(new ItemStack(Items.DIRT, 5));
        who.hurtServer(who.level(), who.damageSources().generic(), 100);
        tick(1);
    }

    void die() {
        die(player);
    }

    Screen screen() {
        return MC.gui.screen();
    }

    List<String> texts() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen().extractRenderState(graphics, 0, 0, 0);
        return graphics.strings();
    }

    /** Fails unless each text is part of a drawn line. */
    void assertShows(String... expected) {
        List<String> texts = texts();
        for (String text : expected) {
            if (texts.stream().noneMatch(line -> line.contains(text))) fail("'" + text + "' not drawn in " + texts);
        }
    }

    List<String> labels() {
        return screen().children().stream().map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    AbstractWidget widget(String label) {
        for (GuiEventListener child : screen().children()) {
            if (((AbstractWidget) child).getMessage().getString().contains(label)) return (AbstractWidget) child;
        }
        return fail("no widget '" + label + "' in " + labels());
    }

    void click(AbstractWidget widget) {
        screen().mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                widget.getY() + widget.getHeight() / 2.0, new MouseButtonInfo(0, 0)), false);
    }

    void click(String label) {
        click(widget(label));
    }

    void key(int key) {
        screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    /** Clicks the box, clears it and types the text. */
    void type(String boxLabel, String text) {
        EditBox box = (EditBox) widget(boxLabel);
        click(box);
        while (!box.getValue().isEmpty()) key(KeyEvent.KEY_BACKSPACE);
        text.chars().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
    }

    /** Leaves the world as the game does: the client drops it and ticks without a level; the server stops. */
    @Override
    public void close() {
        MC.disconnect(null, false);
        MC.tick();
        server.stop();
    }
}
