// Stand-in for net.minecraft.commands.CommandSourceStack: only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/** Who runs a command: the console or a player, with its permissions; replies go to that player or the console. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;

    /**
     * textName is not kept, unlike the real class.
     */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions, String textName) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
    }

    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, PermissionSet.ALL_PERMISSIONS, "Server");
    }

    /** A player's source, with the operator level the player list gives that player. */
    public static CommandSourceStack forPlayer(MinecraftServer server, ServerPlayer player) {
        return new CommandSourceStack(server, player, server.getPlayerList().getPermissions(player.getUUID()),
                player.getName().getString());
    }

    public MinecraftServer getServer() { return server; }
    public PermissionSet permissions() { return permissions; }
    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public void sendSystemMessage(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            server.sendSystemMessage(message);
        }
    }

    /**
     * broadcastToAdmins is ignored; the real method then also tells other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    /**
     * Sent uncoloured; the real method shows failures in red.
     */
    public void sendFailure(Component message) {
        sendSystemMessage(message);
    }
}
