package de.selrivik.better_revive.compat.emi;

import de.selrivik.better_revive.item.ModItems;

import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class BetterReviveEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        // The three steps form a chain where each output is the next input. Keep them identical to
        // PotionBrewingMixin and the JEI and REI plugins.
        registry.addRecipe(new BrewingRecipe(
                new class_2960("better_revive", "brewing/revive_potion_1"),
                new class_1799(class_1802.field_8436),
                new class_1799(class_1802.field_8463),
                new class_1799(ModItems.REVIVE_POTION_1)
        ));
        registry.addRecipe(new BrewingRecipe(
                new class_2960("better_revive", "brewing/revive_potion_2"),
                new class_1799(ModItems.REVIVE_POTION_1),
                new class_1799(class_1802.field_20414),
                new class_1799(ModItems.REVIVE_POTION_2)
        ));
        registry.addRecipe(new BrewingRecipe(
                new class_2960("better_revive", "brewing/revive_potion_3"),
                new class_1799(ModItems.REVIVE_POTION_2),
                new class_1799(class_1802.field_8894),
                new class_1799(ModItems.REVIVE_POTION_3)
        ));
    }

    @Environment(EnvType.CLIENT)
    private static final class BrewingRecipe extends BasicEmiRecipe {
        private BrewingRecipe(class_2960 id, class_1799 input, class_1799 ingredient, class_1799 output) {
            // 104 by 26 is the recipe's display area. The slot x positions 0, 26 and 86 must stay
            // inside it.
            super(VanillaEmiRecipeCategories.BREWING, id, 104, 26);
            this.inputs.add(EmiStack.of(input));
            this.inputs.add(EmiStack.of(ingredient));
            this.outputs.add(EmiStack.of(output));
        }

        @Override
        public void addWidgets(WidgetHolder widgets) {
            // Index 0 is the base input and index 1 the ingredient, in the order the constructor
            // added them.
            widgets.addSlot(this.inputs.get(0), 0, 4);
            widgets.addSlot(this.inputs.get(1), 26, 4);
            widgets.addTexture(EmiTexture.EMPTY_ARROW, 52, 5);
            widgets.addSlot(this.outputs.get(0), 86, 4).recipeContext(this);
        }
    }
}
