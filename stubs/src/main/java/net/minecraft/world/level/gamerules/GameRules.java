// Stand-in for net.minecraft.world.level.gamerules.GameRules: only what the mod calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

// The values of the game rules (each starts at its default).
public class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", Boolean.class, false);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>("show_death_messages", Boolean.class, true);
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>("immediate_respawn", Boolean.class, false);
    public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("respawn_radius", Integer.class, 10);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : rule.valueClass().cast(value);
    }

    /**
     * The server argument is ignored in this stub, whereas the game's GameRules uses it to run the
     * rule's change handling.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, rule.valueClass().cast(value));
    }
}
