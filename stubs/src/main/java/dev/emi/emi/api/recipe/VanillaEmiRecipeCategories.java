// Stand-in for dev.emi.emi.api.recipe.VanillaEmiRecipeCategories: only what the mod calls.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.Identifier;

public final class VanillaEmiRecipeCategories {
    public static final EmiRecipeCategory BREWING = new EmiRecipeCategory(Identifier.withDefaultNamespace("brewing"));

    private VanillaEmiRecipeCategories() {
    }
}
