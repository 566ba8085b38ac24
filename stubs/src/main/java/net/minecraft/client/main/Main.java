// Stand-in for net.minecraft.client.main.Main: the client's start with its local server (the host's part, and no more).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.network.SimpleChannel;

/** Run with -Dstandin.dist=client: the mod is constructed as on a client and the client mixins apply. */
public final class Main {
    private static boolean renderersRegistered;

    private Main() {
    }

    /**
     * Loads the mod, lets it name its entity renderers (once per JVM, as at the game's start), starts a
     * local (integrated) server and joins the local player (an operator, as the owner of a world with cheats on) to it:
     * server-to-client packets then reach the mod's client handlers, and Minecraft.getInstance() holds
     * the player, level and connection.
     */
    public static ServerPlayer startLocal(Path worldDir, Path configDir, boolean hardcore, String name)
            throws ReflectiveOperationException {
        net.minecraft.server.Main.loadMod(configDir);
        Minecraft minecraft = Minecraft.getInstance();
        if (!renderersRegistered) {
            renderersRegistered = true;
            EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
            EntityRenderersEvent.RegisterRenderers.BUS.post(event);
            minecraft.getEntityRenderers().putAll(event.renderers());
        }
        MinecraftServer server = net.minecraft.server.Main.startServer(worldDir, configDir, hardcore, false);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        SimpleChannel.connectLocalClient(server, id);
        minecraft.level = new ClientLevel(server.overworld().dimension(), new ClientLevel.ClientLevelData(hardcore));
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(id, name));
        minecraft.setConnection(new ClientPacketListener(server, id));
        return net.minecraft.server.Main.join(server, name, 4);
    }

    /**
     * One game tick: the server ticks, the local player's health and inventory follow the server's copy
     * (as the game's update packets carry them), then the client ticks.
     */
    public static void tick(MinecraftServer server) {
        server.tick();
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer local = minecraft.player;
        ServerPlayer player = local == null ? null : server.getPlayerList().getPlayer(local.getUUID());
        if (player != null) {
            local.setHealth(player.getHealth());
            Inventory from = player.getInventory();
            for (int slot = 0; slot < from.getContainerSize(); slot++) {
                local.getInventory().setItem(slot, from.getItem(slot).copy());
            }
        }
        minecraft.tick();
    }
}
