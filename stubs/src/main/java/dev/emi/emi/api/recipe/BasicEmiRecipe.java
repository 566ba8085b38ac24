// Stand-in for dev.emi.emi.api.recipe.BasicEmiRecipe: only what the mod calls.
package dev.emi.emi.api.recipe;

public class BasicEmiRecipe {
}
