// Stand-in for net.minecraft.world.item.crafting.Ingredient: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = List.copyOf(items);
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike item : items) {
            list.add(item.asItem());
        }
        return new Ingredient(list);
    }

    public List<Item> items() {
        return items;
    }

    @Override
    public boolean test(ItemStack stack) {
        // A null stack gives false here; the game's Ingredient.test does not check null.
        return stack != null && items.contains(stack.getItem());
    }
}
