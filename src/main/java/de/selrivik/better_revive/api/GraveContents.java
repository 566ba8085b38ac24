/*
 * Immutable record of a grave's slot-ordered inventory, loose extra items and experience. Stacks
 * are copied when the record is built and again on each read.
 */
package de.selrivik.better_revive.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Immutable set of items stored in a grave. All supplied stacks are defensively copied.
 */
public record GraveContents(List<ItemStack> inventory, List<ItemStack> extraItems, int experience) {
    public static final int MAX_SLOTS = 4096;

    public GraveContents(List<ItemStack> inventory, List<ItemStack> extraItems, int experience) {
        // The inventory keeps null and empty slots as EMPTY so slot positions stay aligned, while
        // extra items drop them. For example, [sword, null, apple] stays three entries as
        // inventory but becomes two as extraItems.
        inventory = copy(inventory, true);
        extraItems = copy(extraItems, false);
        // The limit applies after copying, so for extraItems only non-empty stacks count, while
        // inventory counts every slot.
        if (inventory.size() > MAX_SLOTS || extraItems.size() > MAX_SLOTS) {
            throw new IllegalArgumentException("A grave contents list may contain at most 4096 entries");
        }
        this.inventory = inventory;
        this.extraItems = extraItems;
        // Negative experience is stored as 0.
        this.experience = Math.max(0, experience);
    }

    public static GraveContents empty() {
        return new GraveContents(List.of(), List.of(), 0);
    }

    /**
     * Builds new copies on each call, so callers never share stack objects with the record.
     */
    @Override public List<ItemStack> inventory() { return copy(inventory, true); }
    @Override public List<ItemStack> extraItems() { return copy(extraItems, false); }

    private static List<ItemStack> copy(List<ItemStack> source, boolean keepEmptySlots) {
        // Null and empty sources both give an empty immutable list.
        if (source == null || source.isEmpty()) {
            return List.of();
        }

        List<ItemStack> result = new ArrayList<>(source.size());
        for (ItemStack stack : source) {
            ItemStack safe = stack == null ? ItemStack.EMPTY : stack.copy();
            if (keepEmptySlots || !safe.isEmpty()) {
                result.add(safe);
            }
        }
        return List.copyOf(result);
    }
}
