// Stand-in for dev.emi.emi.api.EmiRegistry: only what the mod calls.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;

public interface EmiRegistry {
    void addRecipe(EmiRecipe recipe);
}
