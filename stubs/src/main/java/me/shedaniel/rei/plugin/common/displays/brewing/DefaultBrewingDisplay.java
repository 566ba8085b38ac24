// Stand-in for me.shedaniel.rei.plugin.common.displays.brewing.DefaultBrewingDisplay: only what the mod calls.
package me.shedaniel.rei.plugin.common.displays.brewing;

import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** A brewing step: base input, reagent, output. */
public class DefaultBrewingDisplay implements Display {
    /**
     * Unlike REI, this stub does not implement Display's entry and category methods.
     */
    private final Ingredient input;
    private final Ingredient reagent;
    private final ItemStack output;

    public DefaultBrewingDisplay(Ingredient input, Ingredient reagent, ItemStack output) {
        this.input = input;
        this.reagent = reagent;
        this.output = output.copy();
    }

    public Ingredient getInput() {
        return input;
    }

    public Ingredient getReagent() {
        return reagent;
    }

    public ItemStack getOutput() {
        return output.copy();
    }
}
