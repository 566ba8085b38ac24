/*
 * Declares the mod's items in a Forge deferred register under the better_revive namespace. Each
 * supplier runs only when the register fires, and builds Properties with a matching item key and a
 * maximum stack size of one. The potion tiers and the scroll use their own item classes. The
 * effect and compass items are plain Items with no behavior of their own.
 */
package de.selrivik.better_revive.item;

import de.selrivik.better_revive.BetterRevive;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "better_revive");

    /**
     * The id must be set on Properties before the item is constructed. itemKey uses the same path
     * as the registry name, so the two always agree.
     */
    public static final RegistryObject<RevivePotionItem> REVIVE_POTION_1 = ITEMS.register("revive_potion_1",
            () -> new RevivePotionItem(new Item.Properties()
                    .setId(itemKey("revive_potion_1"))
                    .stacksTo(1)
            ));

    public static final RegistryObject<RevivePotionItem> REVIVE_POTION_2 = ITEMS.register("revive_potion_2",
            () -> new RevivePotionItem(new Item.Properties()
                    .setId(itemKey("revive_potion_2"))
                    .stacksTo(1)
            ));

    public static final RegistryObject<RevivePotionItem> REVIVE_POTION_3 = ITEMS.register("revive_potion_3",
            () -> new RevivePotionItem(new Item.Properties()
                    .setId(itemKey("revive_potion_3"))
                    .stacksTo(1)
            ));

    public static final RegistryObject<ReviveScrollItem> REVIVE_SCROLL = ITEMS.register("revive_scroll",
            () -> new ReviveScrollItem(new Item.Properties()
                    .setId(itemKey("revive_scroll"))
                    .stacksTo(1)
            ));

    public static final RegistryObject<Item> REVIVE_EFFECT = ITEMS.register("revive_effect",
            () -> new Item(new Item.Properties()
                    .setId(itemKey("revive_effect"))
                    .stacksTo(1)
            ));

    public static final RegistryObject<Item> GRAVE_COMPASS = ITEMS.register("grave_compass",
            () -> new Item(new Item.Properties()
                    .setId(itemKey("grave_compass"))
                    .stacksTo(1)
            ));

    /**
     * GraveCompassItem uses this both to create compasses and to recognize them.
     * RegistryObject.get fails if it is called before the register has fired.
     */
    public static Item graveCompassItem() {
        return GRAVE_COMPASS.get();
    }

    /**
     * Only logs. Calling it forces class initialization, so ITEMS and every entry above exist
     * before the register is attached.
     */
    public static void registerModItems() {
        BetterRevive.LOGGER.info("Registering Items for better_revive");
    }

    /**
     * Builds the item registry key better_revive:path that each Properties needs.
     */
    private static ResourceKey<Item> itemKey(String path) {
        return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("better_revive", path));
    }
}
