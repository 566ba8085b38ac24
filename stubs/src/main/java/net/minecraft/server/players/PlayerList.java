// Stand-in for net.minecraft.server.players.PlayerList: only what the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The online players (in join order), their connections and the operator levels. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUuid = new HashMap<>();
    private final Map<UUID, PermissionLevel> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /**
     * Returns a copy, so changes to it do not reach the player list; the real method returns the
     * live list.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public ServerPlayer getPlayer(UUID id) { return playersByUuid.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getName().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** A player joins: gets a connection and their saved data, is listed, and the login event is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(server, player);
        loadPlayerData(player);
        players.add(player);
        playersByUuid.put(player.getUUID(), player);
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: the logout event is posted while the player is still listed, then their data is saved. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayerData(player);
        players.remove(player);
        playersByUuid.remove(player.getUUID(), player);
    }

    /** A player's saved data (the stand-in keeps the inventory): playerdata/<uuid>.dat in the world folder. */
    private java.nio.file.Path playerDataFile(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    private void savePlayerData(ServerPlayer player) {
        net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
        net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items =
                net.minecraft.core.NonNullList.withSize(inventory.getContainerSize(), net.minecraft.world.item.ItemStack.EMPTY);
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, inventory.getItem(slot));
        }
        net.minecraft.world.level.storage.TagValueOutput output = net.minecraft.world.level.storage.TagValueOutput.createWithoutContext();
        net.minecraft.world.ContainerHelper.saveAllItems(output, items);
        try {
            net.minecraft.nbt.NbtIo.writeCompressed(output.buildResult(), playerDataFile(player));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void loadPlayerData(ServerPlayer player) {
        java.nio.file.Path file = playerDataFile(player);
        if (!java.nio.file.Files.exists(file)) {
            return;
        }
        net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
        net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items =
                net.minecraft.core.NonNullList.withSize(inventory.getContainerSize(), net.minecraft.world.item.ItemStack.EMPTY);
        try {
            net.minecraft.world.ContainerHelper.loadAllItems(
                    net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.nbt.NbtIo.readCompressed(file)), items);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (int slot = 0; slot < items.size(); slot++) {
            inventory.setItem(slot, items.get(slot));
        }
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    /** Brings a dead player back alive at full health and posts the respawn event. */
    public ServerPlayer respawn(ServerPlayer player, boolean endConquered) {
        // Revives and returns the same player object in place; the real respawn builds a new
        // ServerPlayer at the spawn point and drops the old one.
        player.resetDeath();
        player.setHealth(player.getMaxHealth());
        PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(player, endConquered));
        return player;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : List.copyOf(players)) {
            if (overlay) {
                player.sendOverlayMessage(message);
            } else {
                player.sendSystemMessage(message);
            }
        }
    }

    public void op(UUID id, PermissionLevel level) { ops.put(id, level); }

    /** The command permissions a player has: the operator level, or none. */
    public LevelBasedPermissionSet getPermissions(UUID id) {
        return LevelBasedPermissionSet.forLevel(ops.getOrDefault(id, PermissionLevel.ALL));
    }
}
