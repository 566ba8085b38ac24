// Stand-in for net.minecraft.world.Container: only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int count);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    void clearContent();

    /** Whether automation (a hopper) may put the stack into the slot. */
    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }
}
