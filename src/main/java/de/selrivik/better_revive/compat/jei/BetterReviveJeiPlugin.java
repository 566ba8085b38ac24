package de.selrivik.better_revive.compat.jei;

import de.selrivik.better_revive.item.ModItems;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IRecipeRegistration;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
@JeiPlugin
public final class BetterReviveJeiPlugin implements IModPlugin {
    /**
     * The id must stay unique among JEI plugins.
     */
    private static final class_2960 UID = new class_2960("better_revive", "jei_plugin");

    @Override
    public class_2960 getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        IVanillaRecipeFactory factory = registration.getJeiHelpers().getVanillaRecipeFactory();
        // The argument order differs from EMI: ingredient list first, then base input, output and
        // id.
        List<IJeiBrewingRecipe> recipes = List.of(
                factory.createBrewingRecipe(
                        List.of(new class_1799(class_1802.field_8463)),
                        new class_1799(class_1802.field_8436),
                        new class_1799(ModItems.REVIVE_POTION_1),
                        new class_2960("better_revive", "brewing/revive_potion_1")
                ),
                factory.createBrewingRecipe(
                        List.of(new class_1799(class_1802.field_20414)),
                        new class_1799(ModItems.REVIVE_POTION_1),
                        new class_1799(ModItems.REVIVE_POTION_2),
                        new class_2960("better_revive", "brewing/revive_potion_2")
                ),
                factory.createBrewingRecipe(
                        List.of(new class_1799(class_1802.field_8894)),
                        new class_1799(ModItems.REVIVE_POTION_2),
                        new class_1799(ModItems.REVIVE_POTION_3),
                        new class_2960("better_revive", "brewing/revive_potion_3")
                )
        );
        // These must match the mixin's brewing results, or JEI shows recipes that can't be brewed.
        registration.addRecipes(RecipeTypes.BREWING, recipes);
    }
}
