// Stand-in for dev.emi.emi.api.recipe.EmiRecipeCategory: only what the mod calls.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.Identifier;

public record EmiRecipeCategory(Identifier id) {
}
