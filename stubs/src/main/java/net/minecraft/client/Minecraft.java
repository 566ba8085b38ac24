// Stand-in for net.minecraft.client.Minecraft: only what the mod calls.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.SimpleChannel;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    private ClientPacketListener connection;
    private final SoundManager soundManager = new SoundManager();
    private int guiWidth = 427;
    private int guiHeight = 240;
    private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens the screen (null closes the current one), like the game's setScreen. */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Leaves the world: the link to the server is closed, level, player and connection are dropped and the given screen is shown. */
    public void disconnect(Screen screen, boolean keepResourcePacks) {
        SimpleChannel.connectLocalClient(null, null);
        level = null;
        player = null;
        connection = null;
        gui.setScreen(screen);
    }

    /** One client tick: the open screen ticks, then ClientTickEvent.Post is posted. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    /** The renderer each entity type got when the client started (EntityRenderersEvent.RegisterRenderers). */
    public Map<EntityType<?>, EntityRendererProvider<?>> getEntityRenderers() {
        return entityRenderers;
    }

    public int getGuiWidth() {
        return guiWidth;
    }

    public int getGuiHeight() {
        return guiHeight;
    }

    /** Resizes the window (in GUI pixels); the open screen is laid out again. */
    public void resize(int width, int height) {
        this.guiWidth = width;
        this.guiHeight = height;
        Screen screen = gui.screen();
        if (screen != null) screen.init(this, width, height);
    }
}
