// Stand-in for mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory: only what the mod calls.
package mezz.jei.api.recipe.vanilla;

public interface IVanillaRecipeFactory {
}
