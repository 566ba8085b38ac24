// Stand-in for dev.emi.emi.api.recipe.VanillaEmiRecipeCategories: only what the mod calls.
package dev.emi.emi.api.recipe;

public class VanillaEmiRecipeCategories {
}
