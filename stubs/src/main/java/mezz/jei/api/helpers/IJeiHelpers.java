// Stand-in for mezz.jei.api.helpers.IJeiHelpers: only what the mod calls.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

public interface IJeiHelpers {
    IVanillaRecipeFactory getVanillaRecipeFactory();
}
