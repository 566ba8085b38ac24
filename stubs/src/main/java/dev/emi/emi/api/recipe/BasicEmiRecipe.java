// Stand-in for dev.emi.emi.api.recipe.BasicEmiRecipe: only what the mod calls.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/** A recipe with a category, an id, a display size and the stacks the subclass adds. */
public abstract class BasicEmiRecipe implements EmiRecipe {
    /**
     * Inputs are plain stacks here, with no catalysts list; EMI's BasicEmiRecipe keeps inputs and
     * catalysts as EmiIngredient lists.
     */
    protected final List<EmiStack> inputs = new ArrayList<>();
    protected final List<EmiStack> outputs = new ArrayList<>();
    private final EmiRecipeCategory category;
    private final Identifier id;
    private final int width;
    private final int height;

    public BasicEmiRecipe(EmiRecipeCategory category, Identifier id, int width, int height) {
        this.category = category;
        this.id = id;
        this.width = width;
        this.height = height;
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return category;
    }

    @Override
    public Identifier getId() {
        return id;
    }

    @Override
    public List<EmiStack> getInputs() {
        return inputs;
    }

    @Override
    public List<EmiStack> getOutputs() {
        return outputs;
    }

    @Override
    public int getDisplayWidth() {
        return width;
    }

    @Override
    public int getDisplayHeight() {
        return height;
    }
}
