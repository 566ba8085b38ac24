/*
 * Registers the same three revive potion brewing steps with JEI, building each one through JEI's
 * vanilla recipe factory and adding all three to the vanilla brewing recipe type in one call.
 */
package de.selrivik.better_revive.compat.jei;

import de.selrivik.better_revive.item.ModItems;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@JeiPlugin
public final class BetterReviveJeiPlugin implements IModPlugin {
    /**
     * JEI tells plugins apart by this identifier, so it must not clash with another plugin's.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("better_revive", "jei_plugin");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        IVanillaRecipeFactory factory = registration.getJeiHelpers().getVanillaRecipeFactory();
        // createBrewingRecipe takes the ingredient list first, then the base potion, the output
        // and the recipe id. Swapping the first two would show the golden apple as the potion and
        // the splash potion as the ingredient.
        List<IJeiBrewingRecipe> recipes = List.of(
                factory.createBrewingRecipe(
                        List.of(new ItemStack(Items.GOLDEN_APPLE)),
                        new ItemStack(Items.SPLASH_POTION),
                        new ItemStack(ModItems.REVIVE_POTION_1.get()),
                        Identifier.fromNamespaceAndPath("better_revive", "brewing/revive_potion_1")
                ),
                factory.createBrewingRecipe(
                        List.of(new ItemStack(Items.HONEYCOMB)),
                        new ItemStack(ModItems.REVIVE_POTION_1.get()),
                        new ItemStack(ModItems.REVIVE_POTION_2.get()),
                        Identifier.fromNamespaceAndPath("better_revive", "brewing/revive_potion_2")
                ),
                factory.createBrewingRecipe(
                        List.of(new ItemStack(Items.BLAZE_ROD)),
                        new ItemStack(ModItems.REVIVE_POTION_2.get()),
                        new ItemStack(ModItems.REVIVE_POTION_3.get()),
                        Identifier.fromNamespaceAndPath("better_revive", "brewing/revive_potion_3")
                )
        );
        // Adding them under RecipeTypes.BREWING places them beside vanilla brewing recipes, not in
        // a separate tab.
        registration.addRecipes(RecipeTypes.BREWING, recipes);
    }
}
