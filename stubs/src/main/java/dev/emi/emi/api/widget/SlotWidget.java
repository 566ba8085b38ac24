// Stand-in for dev.emi.emi.api.widget.SlotWidget: only what the mod calls.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiStack;

/** A slot showing a stack at x, y; with a recipe context, clicking it shows that recipe. */
public final class SlotWidget {
    private final EmiStack stack;
    private final int x;
    private final int y;
    private EmiRecipe recipe;

    public SlotWidget(EmiStack stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public SlotWidget recipeContext(EmiRecipe recipe) {
        this.recipe = recipe;
        return this;
    }
}
