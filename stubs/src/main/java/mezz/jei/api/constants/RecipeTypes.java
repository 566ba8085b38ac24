// Stand-in for mezz.jei.api.constants.RecipeTypes: only what the mod calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import net.minecraft.resources.Identifier;

/**
 * Lacks JEI's other types, such as CRAFTING.
 */
public final class RecipeTypes {
    public static final RecipeType<IJeiBrewingRecipe> BREWING =
            new RecipeType<>(Identifier.withDefaultNamespace("brewing"), IJeiBrewingRecipe.class);

    private RecipeTypes() {
    }
}
