// Stand-in for mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe: only what the mod calls.
package mezz.jei.api.recipe.vanilla;

public interface IJeiBrewingRecipe {
}
