/*
 * Adds the three revive potion brewing steps to REI's default brewing displays, one
 * DefaultBrewingDisplay per step, in the same order as the EMI and JEI plugins.
 */
package de.selrivik.better_revive.compat.rei;

import de.selrivik.better_revive.item.ModItems;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.forge.REIPluginClient;
import me.shedaniel.rei.plugin.common.displays.brewing.DefaultBrewingDisplay;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

@REIPluginClient
public final class BetterReviveReiClientPlugin implements REIClientPlugin {
    @Override
    public void registerDisplays(DisplayRegistry registry) {
        // The arguments are base potion, then ingredient, both as Ingredient, then the output
        // stack. Reversing the first two would swap the potion and ingredient slots.
        registry.add(new DefaultBrewingDisplay(
                Ingredient.of(Items.SPLASH_POTION),
                Ingredient.of(Items.GOLDEN_APPLE),
                new ItemStack(ModItems.REVIVE_POTION_1.get())
        ));
        registry.add(new DefaultBrewingDisplay(
                Ingredient.of(ModItems.REVIVE_POTION_1.get()),
                Ingredient.of(Items.HONEYCOMB),
                new ItemStack(ModItems.REVIVE_POTION_2.get())
        ));
        registry.add(new DefaultBrewingDisplay(
                Ingredient.of(ModItems.REVIVE_POTION_2.get()),
                Ingredient.of(Items.BLAZE_ROD),
                new ItemStack(ModItems.REVIVE_POTION_3.get())
        ));
    }
}
