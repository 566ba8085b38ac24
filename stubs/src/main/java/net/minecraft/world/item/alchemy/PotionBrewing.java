// Stand-in for net.minecraft.world.item.alchemy.PotionBrewing: only what the mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Brewing rules: which items are potion containers and which item mixes turn one container into another. */
public class PotionBrewing {
    private final List<Item> containers;
    private final List<Mix> containerMixes;

    public PotionBrewing(List<Item> containers, List<Mix> containerMixes) {
        this.containers = List.copyOf(containers);
        this.containerMixes = List.copyOf(containerMixes);
    }

    /** The rules of the stand-in world: the splash potion is the only container, with no mixes. */
    public static PotionBrewing bootstrap() {
        return new PotionBrewing(List.of(Items.SPLASH_POTION), List.of());
    }

    public boolean isContainer(ItemStack stack) {
        for (Item container : containers) {
            if (stack.is(container)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the stack is the ingredient of any mix (what the brewing stand's ingredient slot takes). */
    public boolean isIngredient(ItemStack stack) {
        for (Mix mix : containerMixes) {
            if (stack.is(mix.ingredient())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMix(ItemStack input, ItemStack ingredient) {
        if (!isContainer(input)) {
            return false;
        }
        for (Mix mix : containerMixes) {
            if (input.is(mix.from()) && ingredient.is(mix.ingredient())) {
                return true;
            }
        }
        return false;
    }

    /** The brewed result, or the input unchanged when no mix applies. */
    public ItemStack mix(ItemStack ingredient, ItemStack input) {
        if (!input.isEmpty()) {
            for (Mix mix : containerMixes) {
                if (input.is(mix.from()) && ingredient.is(mix.ingredient())) {
                    return new ItemStack(mix.to());
                }
            }
        }
        return input;
    }

    public record Mix(Item from, Item ingredient, Item to) {
    }
}
