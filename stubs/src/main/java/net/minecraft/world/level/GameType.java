// Stand-in for net.minecraft.world.level.GameType: only what the mod calls.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    // Written by name ("survival", ...).
    public static final Codec<GameType> CODEC = Codec.STRING.comapFlatMap(GameType::read, GameType::getName);

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    private static DataResult<GameType> read(String name) {
        for (GameType type : values()) {
            if (type.name.equals(name)) {
                return DataResult.success(type);
            }
        }
        return DataResult.error(() -> "Unknown game mode: " + name);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public static GameType byId(int id) {
        for (GameType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return SURVIVAL;
    }
}
