// Stand-in for mezz.jei.library.load.registration.RecipeRegistration: the registration JEI hands each plugin (the host's part, and no more).
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Keeps the recipes the plugins add, by recipe type. */
public final class RecipeRegistration implements IRecipeRegistration {
    private final Map<RecipeType<?>, List<Object>> recipes = new HashMap<>();

    /** What JEI does on Forge: takes a class annotated @JeiPlugin, creates it and lets it register its recipes. */
    public static RecipeRegistration loadPlugin(Class<?> pluginClass) throws ReflectiveOperationException {
        if (!pluginClass.isAnnotationPresent(JeiPlugin.class)) {
            throw new IllegalArgumentException(pluginClass.getName() + " is not annotated @JeiPlugin");
        }
        IModPlugin plugin = (IModPlugin) pluginClass.getConstructor().newInstance();
        RecipeRegistration registration = new RecipeRegistration();
        plugin.registerRecipes(registration);
        return registration;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return () -> BrewingRecipe::new;
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> added) {
        recipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(added);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(RecipeType<T> recipeType) {
        return (List<T>) List.copyOf(recipes.getOrDefault(recipeType, List.of()));
    }

    private record BrewingRecipe(List<ItemStack> getIngredients, ItemStack potionInput, ItemStack getPotionOutput, Identifier getUid)
            implements IJeiBrewingRecipe {
        @Override
        public List<ItemStack> getPotionInputs() {
            return List.of(potionInput);
        }
    }
}
