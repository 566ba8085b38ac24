// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The client's connection to the local server: a sent packet is handled on the server's next tick. */
public class ClientPacketListener {
    private final MinecraftServer server;
    private final UUID playerId;

    public ClientPacketListener(MinecraftServer server, UUID playerId) {
        this.server = server;
        this.playerId = playerId;
    }

    public void send(ServerboundClientCommandPacket packet) {
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                player.connection.handleClientCommand(packet);
            }
        });
    }
}
