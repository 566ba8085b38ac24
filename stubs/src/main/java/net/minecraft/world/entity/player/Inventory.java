// Stand-in for net.minecraft.world.entity.player.Inventory: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, 36-39 armour (feet, legs, chest, head), 40 offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_ARMOR_START = 36;
    public static final int SLOT_OFFHAND = 40;
    public static final int SLOT_COUNT = 41;

    public final Player player;
    private final ItemStack[] slots = new ItemStack[SLOT_COUNT];
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? slots[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SLOT_COUNT) {
            slots[slot] = stack == null ? ItemStack.EMPTY : stack;
            setChanged();
        }
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) {
            slots[slot] = ItemStack.EMPTY;
        }
        setChanged();
        return taken;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return slots[selected];
    }

    /** First empty slot among hotbar and main slots, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (slots[i].isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    public int countItem(Item item) {
        int total = 0;
        for (ItemStack stack : slots) {
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    public boolean contains(ItemStack wanted) {
        for (ItemStack stack : slots) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the stack into the inventory: first onto matching stacks (selected slot, offhand, hotbar and main),
     * then into empty hotbar/main slots. The given stack shrinks by what was taken. True when all of it fit
     * (a creative player always takes everything).
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        mergeInto(selected, stack);
        mergeInto(SLOT_OFFHAND, stack);
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            mergeInto(i, stack);
        }
        // Stacks placed in empty slots get no pop time here, whereas the game gives them a short
        // one for the pickup animation.
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) {
                break;
            }
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            slots[free] = stack.copyWithCount(moved);
            stack.shrink(moved);
        }
        setChanged();
        if (!stack.isEmpty() && player != null && player.getAbilities().instabuild) {
            stack.setCount(0);
        }
        return stack.isEmpty();
    }

    /** Puts the stack in the given slot when it is empty, otherwise adds it like add(ItemStack). */
    public boolean add(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SLOT_COUNT && slots[slot].isEmpty() && !stack.isEmpty()) {
            slots[slot] = stack.copy();
            stack.setCount(0);
            setChanged();
            return true;
        }
        return add(stack);
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack existing = slots[slot];
        if (stack.isEmpty() || existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) {
            return;
        }
        int room = Math.min(existing.getMaxStackSize(), 99) - existing.getCount();
        int moved = Math.min(room, stack.getCount());
        if (moved > 0) {
            existing.grow(moved);
            stack.shrink(moved);
        }
    }

    /** Drops every stack into the world at the player and empties the slots. */
    public void dropAll() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            ItemStack stack = slots[i];
            if (!stack.isEmpty()) {
                player.drop(stack, true, false);
                slots[i] = ItemStack.EMPTY;
            }
        }
        setChanged();
    }

    @Override
    public void clearContent() {
        Arrays.fill(slots, ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }
}
