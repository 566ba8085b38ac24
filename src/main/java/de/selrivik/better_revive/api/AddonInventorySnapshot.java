/*
 * Holds an add-on's captured NBT data plus leftover item stacks. Both are copied when the record
 * is built and again on every read, so callers always get independent copies.
 */
package de.selrivik.better_revive.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Immutable add-on inventory data and any stacks that the add-on could not directly store.
 */
public record AddonInventorySnapshot(CompoundTag data, List<ItemStack> fallbackItems) {
    public AddonInventorySnapshot {
        // A null tag becomes an empty one, so isEmpty can test data without a null check.
        data = data == null ? new CompoundTag() : data.copy();
        List<ItemStack> copies = new ArrayList<>();
        if (fallbackItems != null) {
            for (ItemStack stack : fallbackItems) {
                // Null and empty stacks are dropped. For example, [stone x3, empty, null] keeps
                // only a copy of the stone stack.
                if (stack != null && !stack.isEmpty()) {
                    copies.add(stack.copy());
                }
            }
        }
        fallbackItems = List.copyOf(copies);
    }

    public static AddonInventorySnapshot empty() {
        return new AddonInventorySnapshot(new CompoundTag(), List.of());
    }

    public boolean isEmpty() {
        return data.isEmpty() && fallbackItems.isEmpty();
    }

    public CompoundTag data() {
        return data.copy();
    }

    public List<ItemStack> fallbackItems() {
        // Copies each stack again on every call, so edits to the returned stacks never reach the
        // stored list.
        return fallbackItems.stream().map(ItemStack::copy).toList();
    }
}
