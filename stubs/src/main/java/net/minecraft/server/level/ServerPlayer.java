// Stand-in for net.minecraft.server.level.ServerPlayer: only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private RespawnConfig respawnConfig;
    private final List<Component> systemMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<Component> overlayMessages = Collections.synchronizedList(new ArrayList<>());

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Sets the game mode and the abilities that go with it; false when the mode did not change. */
    public boolean setGameMode(GameType gameType) {
        if (!gameMode.changeGameModeForPlayer(gameType)) {
            return false;
        }
        Abilities abilities = getAbilities();
        boolean creative = gameType == GameType.CREATIVE;
        boolean spectator = gameType == GameType.SPECTATOR;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        abilities.mayBuild = gameType == GameType.SURVIVAL || creative;
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && (isSpectator() || getAbilities().invulnerable);
    }

    /**
     * Only adds the message to a list; the real method sends it to the player's client.
     */
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            sendOverlayMessage(message);
        } else {
            sendSystemMessage(message);
        }
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    /** Chat messages this player was sent, oldest first. */
    public List<Component> getSystemMessages() {
        return systemMessages;
    }

    /** Action-bar messages this player was sent, oldest first. */
    public List<Component> getOverlayMessages() {
        return overlayMessages;
    }

    /**
     * Nothing in this stub assigns the field, so this is always null; the real player holds the
     * spawn set by a bed or respawn anchor.
     */
    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forPlayer(server, this);
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
