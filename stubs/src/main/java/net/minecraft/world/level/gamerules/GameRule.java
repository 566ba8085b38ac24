// Stand-in for net.minecraft.world.level.gamerules.GameRule: only what the mod calls.
package net.minecraft.world.level.gamerules;

// A named rule with a value type and a default value.
public final class GameRule<T> {
    private final String id;
    private final Class<T> valueClass;
    private final T defaultValue;

    GameRule(String id, Class<T> valueClass, T defaultValue) {
        this.id = id;
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
    }

    public String id() {
        return id;
    }

    public Class<T> valueClass() {
        return valueClass;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
