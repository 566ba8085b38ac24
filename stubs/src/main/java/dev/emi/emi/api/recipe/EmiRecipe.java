// Stand-in for dev.emi.emi.api.recipe.EmiRecipe: only what the mod calls.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;
import java.util.List;
import net.minecraft.resources.Identifier;

/**
 * Lacks EMI's default methods, such as getCatalysts.
 */
public interface EmiRecipe {
    EmiRecipeCategory getCategory();

    Identifier getId();

    List<EmiStack> getInputs();

    List<EmiStack> getOutputs();

    int getDisplayWidth();

    int getDisplayHeight();

    void addWidgets(WidgetHolder widgets);
}
