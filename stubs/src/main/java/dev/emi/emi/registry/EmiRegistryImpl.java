// Stand-in for dev.emi.emi.registry.EmiRegistryImpl: the registry EMI hands each plugin (the host's part, and no more).
package dev.emi.emi.registry;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import java.util.ArrayList;
import java.util.List;

/** Keeps the recipes the plugins add, in order. */
public final class EmiRegistryImpl implements EmiRegistry {
    private final List<EmiRecipe> recipes = new ArrayList<>();

    /** What EMI does on Forge: takes a class annotated @EmiEntrypoint, creates it and lets it register. */
    public static EmiRegistryImpl loadPlugin(Class<?> pluginClass) throws ReflectiveOperationException {
        if (!pluginClass.isAnnotationPresent(EmiEntrypoint.class)) {
            throw new IllegalArgumentException(pluginClass.getName() + " is not annotated @EmiEntrypoint");
        }
        EmiPlugin plugin = (EmiPlugin) pluginClass.getConstructor().newInstance();
        EmiRegistryImpl registry = new EmiRegistryImpl();
        plugin.register(registry);
        return registry;
    }

    @Override
    public void addRecipe(EmiRecipe recipe) {
        recipes.add(recipe);
    }

    public List<EmiRecipe> getRecipes() {
        return List.copyOf(recipes);
    }
}
