// Stand-in for net.minecraft.world.level.block.entity.HopperBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A hopper's push into a container; the side it pushes from is not modelled. */
public final class HopperBlockEntity {
    private HopperBlockEntity() {
    }

    /** Moves the stack into the first slots that take it (canPlaceItem) and have room; returns what is left. */
    public static ItemStack addItem(Container source, Container destination, ItemStack stack, Direction direction) {
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            if (!destination.canPlaceItem(slot, stack)) {
                continue;
            }
            ItemStack inSlot = destination.getItem(slot);
            if (inSlot.isEmpty()) {
                destination.setItem(slot, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            } else if (ItemStack.isSameItemSameComponents(inSlot, stack)) {
                int moved = Math.min(stack.getCount(), inSlot.getMaxStackSize() - inSlot.getCount());
                if (moved > 0) {
                    inSlot.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        destination.setChanged();
        return stack;
    }
}
