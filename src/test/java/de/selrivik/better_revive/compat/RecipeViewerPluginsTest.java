/*
 * Loads the mod and checks that the vanilla brewing stand brews the revive potion chain and that
 * the JEI, REI and EMI plugins show it the same way. Each viewer's recipes are reduced to Step
 * records of input, ingredient and output items. These are compared in order with the expected
 * list, so a missing, extra or reordered step fails.
 */
package de.selrivik.better_revive.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.compat.emi.BetterReviveEmiPlugin;
import de.selrivik.better_revive.compat.jei.BetterReviveJeiPlugin;
import de.selrivik.better_revive.compat.rei.BetterReviveReiClientPlugin;
import de.selrivik.better_revive.item.ModItems;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.registry.EmiRegistryImpl;
import java.nio.file.Path;
import java.util.List;
import me.shedaniel.rei.impl.client.registry.display.DisplayRegistryImpl;
import me.shedaniel.rei.plugin.common.displays.brewing.DefaultBrewingDisplay;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.library.load.registration.RecipeRegistration;
import net.minecraft.server.Main;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeViewerPluginsTest {
    /**
     * One brewing step as three items; records compare by value, so lists of steps compare element
     * by element.
     */
    record Step(Item input, Item ingredient, Item output) {
    }

    @Test
    void eachViewerRegistersTheThreeBrewingStepsTheStandBrews(@TempDir Path config) throws Exception {
        Main.loadMod(config);
        Item p1 = ModItems.REVIVE_POTION_1.get(), p2 = ModItems.REVIVE_POTION_2.get(), p3 = ModItems.REVIVE_POTION_3.get();
        // A splash potion plus a golden apple gives tier 1, honeycomb turns tier 1 into tier 2,
        // and a blaze rod turns tier 2 into tier 3.
        List<Step> expected = List.of(new Step(Items.SPLASH_POTION, Items.GOLDEN_APPLE, p1),
                new Step(p1, Items.HONEYCOMB, p2), new Step(p2, Items.BLAZE_ROD, p3));
        PotionBrewing brewing = PotionBrewing.bootstrap();
        for (Step step : expected) {
            assertTrue(brewing.isIngredient(new ItemStack(step.ingredient())), step.toString());
            // mix takes the ingredient first and the potion second; the step doubles as the
            // assertion message.
            assertEquals(step.output(), brewing.mix(new ItemStack(step.ingredient()), new ItemStack(step.input())).getItem(), step.toString());
        }

        List<Step> jei = RecipeRegistration.loadPlugin(BetterReviveJeiPlugin.class).getRecipes(RecipeTypes.BREWING).stream()
                .map(r -> new Step(r.getPotionInputs().get(0).getItem(), r.getIngredients().get(0).getItem(), r.getPotionOutput().getItem()))
                .toList();
        // Every REI display is cast, so any display that is not a brewing display fails the test
        // with a ClassCastException.
        List<Step> rei = DisplayRegistryImpl.loadPlugin(BetterReviveReiClientPlugin.class).getAll().stream()
                .map(d -> (DefaultBrewingDisplay) d)
                .map(d -> new Step(d.getInput().items().get(0), d.getReagent().items().get(0), d.getOutput().getItem()))
                .toList();
        List<EmiRecipe> emiRecipes = EmiRegistryImpl.loadPlugin(BetterReviveEmiPlugin.class).getRecipes();
        // Input 0 is the potion and input 1 the ingredient.
        List<Step> emi = emiRecipes.stream()
                .map(r -> new Step(r.getInputs().get(0).getItemStack().getItem(), r.getInputs().get(1).getItemStack().getItem(),
                        r.getOutputs().get(0).getItemStack().getItem()))
                .toList();
        assertEquals(expected, jei, "JEI");
        assertEquals(expected, rei, "REI");
        assertEquals(expected, emi, "EMI");
        // Every EMI recipe sits in the vanilla brewing category.
        assertEquals(List.of(VanillaEmiRecipeCategories.BREWING), emiRecipes.stream().map(EmiRecipe::getCategory).distinct().toList());
    }
}
