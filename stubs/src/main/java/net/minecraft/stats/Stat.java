// Stand-in for net.minecraft.stats.Stat: only what the mod calls.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
    public String getName() {
        return type.name() + ":" + value;
    }
}
