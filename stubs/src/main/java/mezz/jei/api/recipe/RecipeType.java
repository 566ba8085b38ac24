// Stand-in for mezz.jei.api.recipe.RecipeType: only what the mod calls.
package mezz.jei.api.recipe;

import net.minecraft.resources.Identifier;

public record RecipeType<T>(Identifier uid, Class<? extends T> recipeClass) {
}
