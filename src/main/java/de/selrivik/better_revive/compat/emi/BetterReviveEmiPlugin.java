/*
 * Shows the revive potion brewing chain in EMI's vanilla brewing category: splash potion plus
 * golden apple gives tier 1, tier 1 plus honeycomb gives tier 2, and tier 2 plus blaze rod gives
 * tier 3. register builds one BrewingRecipe per step, and each recipe lays out its own slots. The
 * same chain is listed in the JEI and REI plugins and matched in PotionBrewingMixin, so an edit
 * here has to be made there as well.
 */
package de.selrivik.better_revive.compat.emi;

import de.selrivik.better_revive.item.ModItems;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@EmiEntrypoint
public final class BetterReviveEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        // These identifier paths match the ones the JEI plugin uses for the same steps.
        registry.addRecipe(new BrewingRecipe(
                Identifier.fromNamespaceAndPath("better_revive", "brewing/revive_potion_1"),
                new ItemStack(Items.SPLASH_POTION),
                new ItemStack(Items.GOLDEN_APPLE),
                new ItemStack(ModItems.REVIVE_POTION_1.get())
        ));
        registry.addRecipe(new BrewingRecipe(
                Identifier.fromNamespaceAndPath("better_revive", "brewing/revive_potion_2"),
                new ItemStack(ModItems.REVIVE_POTION_1.get()),
                new ItemStack(Items.HONEYCOMB),
                new ItemStack(ModItems.REVIVE_POTION_2.get())
        ));
        registry.addRecipe(new BrewingRecipe(
                Identifier.fromNamespaceAndPath("better_revive", "brewing/revive_potion_3"),
                new ItemStack(ModItems.REVIVE_POTION_2.get()),
                new ItemStack(Items.BLAZE_ROD),
                new ItemStack(ModItems.REVIVE_POTION_3.get())
        ));
    }

    private static final class BrewingRecipe extends BasicEmiRecipe {
        private BrewingRecipe(Identifier id, ItemStack input, ItemStack ingredient, ItemStack output) {
            // The widget area is 104 by 26, and the x positions in addWidgets are laid out to fit
            // it.
            super(VanillaEmiRecipeCategories.BREWING, id, 104, 26);
            // Order matters: addWidgets reads index 0 as the base potion and index 1 as the
            // ingredient.
            this.inputs.add(EmiStack.of(input));
            this.inputs.add(EmiStack.of(ingredient));
            this.outputs.add(EmiStack.of(output));
        }

        @Override
        public void addWidgets(WidgetHolder widgets) {
            widgets.addSlot(this.inputs.get(0), 0, 4);
            widgets.addSlot(this.inputs.get(1), 26, 4);
            widgets.addTexture(EmiTexture.EMPTY_ARROW, 52, 5);
            // With EMI's default 18-pixel slot, the output at x 86 ends at 104, the recipe's full
            // width.
            widgets.addSlot(this.outputs.get(0), 86, 4).recipeContext(this);
        }
    }
}
