// Stand-in for net.minecraft.world.item.Items: only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A few vanilla items, registered in BuiltInRegistries.ITEM. */
public class Items {
    /**
     * Only these twelve items are registered; Minecraft registers every vanilla item and uses
     * CompassItem and PlayerHeadItem where this stub makes plain Items.
     */
    public static final Item AIR = register("air", Item::new, 64);
    public static final Item DIAMOND = register("diamond", Item::new, 64);
    public static final Item DIRT = register("dirt", Item::new, 64);
    public static final Item EMERALD = register("emerald", Item::new, 64);
    public static final Item COBBLESTONE = register("cobblestone", Item::new, 64);
    public static final Item COMPASS = register("compass", Item::new, 64);
    public static final Item PLAYER_HEAD = register("player_head", Item::new, 64);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", Item::new, 1);
    public static final Item SPLASH_POTION = register("splash_potion", SplashPotionItem::new, 1);
    public static final Item GOLDEN_APPLE = register("golden_apple", Item::new, 64);
    public static final Item HONEYCOMB = register("honeycomb", Item::new, 64);
    public static final Item BLAZE_ROD = register("blaze_rod", Item::new, 64);

    private static Item register(String name, Function<Item.Properties, Item> factory, int maxStack) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key).stacksTo(maxStack)));
    }
}
