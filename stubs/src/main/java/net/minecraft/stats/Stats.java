// Stand-in for net.minecraft.stats.Stats: only what the mod calls.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");
    public static final StatType<Identifier> CUSTOM = new StatType<>("minecraft:custom");
    public static final Identifier DEATHS = Identifier.fromNamespaceAndPath("minecraft", "deaths");
}
