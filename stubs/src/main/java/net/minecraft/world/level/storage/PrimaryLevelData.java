// Stand-in for net.minecraft.world.level.storage.PrimaryLevelData: only what the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.gamerules.GameRules;

// The world's settings shared by its levels: hardcore, spawn point, game rules.
public class PrimaryLevelData implements LevelData {
    private final boolean hardcore;
    private final GameRules gameRules;
    private RespawnData respawnData = RespawnData.DEFAULT;

    public PrimaryLevelData(boolean hardcore, GameRules gameRules) {
        this.hardcore = hardcore;
        this.gameRules = gameRules;
    }

    @Override
    public boolean isHardcore() {
        return hardcore;
    }

    @Override
    public RespawnData getRespawnData() {
        return respawnData;
    }

    public GameRules getGameRules() {
        return gameRules;
    }
}
