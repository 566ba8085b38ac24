// Stand-in for mezz.jei.api.IModPlugin: only what the mod calls.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.resources.Identifier;

public interface IModPlugin {
    Identifier getPluginUid();

    default void registerRecipes(IRecipeRegistration registration) {
    }
}
