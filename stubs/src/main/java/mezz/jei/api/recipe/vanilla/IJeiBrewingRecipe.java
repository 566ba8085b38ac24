// Stand-in for mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe: only what the mod calls.
package mezz.jei.api.recipe.vanilla;

import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public interface IJeiBrewingRecipe {
    List<ItemStack> getIngredients();

    List<ItemStack> getPotionInputs();

    ItemStack getPotionOutput();

    Identifier getUid();
}
