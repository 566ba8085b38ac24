/*
 * Declares the mod's single creative tab in a Forge deferred register. The tab only appears once
 * CREATIVE_TABS is registered to an event bus.
 */
package de.selrivik.better_revive.item;

import de.selrivik.better_revive.BetterRevive;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModItemGroups {

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "better_revive");

    /**
     * The icon and entries resolve item RegistryObjects lazily when the tab is built. Only the
     * three potions and the scroll are listed; the compass and effect items are not.
     */
    public static final RegistryObject<CreativeModeTab> BETTER_REVIVE_GROUP =
        CREATIVE_TABS.register("better_revive_group",
            () -> CreativeModeTab.builder()
                .title(Component.translatable("itemgroup.better_revive"))
                .icon(() -> new ItemStack(ModItems.REVIVE_POTION_1.get()))
                .displayItems((displayContext, entries) -> {
                    entries.accept(ModItems.REVIVE_POTION_1.get());
                    entries.accept(ModItems.REVIVE_POTION_2.get());
                    entries.accept(ModItems.REVIVE_POTION_3.get());
                    entries.accept(ModItems.REVIVE_SCROLL.get());
                })
                .build());

    /**
     * Only logs. Calling it forces this class to initialize, which creates CREATIVE_TABS and the
     * tab entry.
     */
    public static void registerItemGroups() {
        BetterRevive.LOGGER.info("Registering ItemGroups for better_revive");
    }
}
