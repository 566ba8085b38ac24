// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int fullSyncs;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried == null ? ItemStack.EMPTY : carried;
    }

    /** Counts the full resends to the client (there is no client here). */
    public void sendAllDataToRemote() {
        fullSyncs++;
    }

    public void broadcastFullState() {
        fullSyncs++;
    }

    public int getFullSyncCount() {
        return fullSyncs;
    }

    /**
     * Always true here; in the game each menu decides, for instance by the player's distance to
     * the block.
     */
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * A click on a slot: PICKUP swaps or merges the carried stack with the slot, SWAP exchanges the slot with
     * hotbar slot {@code button} (40: offhand), THROW drops one item (button 1: the whole stack).
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            if (slotId == -999 && input == ContainerInput.PICKUP && !carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        // QUICK_MOVE, CLONE, QUICK_CRAFT and PICKUP_ALL do nothing here, and PICKUP ignores the
        // button, so a right click moves whole stacks instead of taking half or placing one as in
        // the game.
        switch (input) {
            case PICKUP -> {
                if (!carried.isEmpty() && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(carried, inSlot)) {
                    int moved = Math.min(inSlot.getMaxStackSize() - inSlot.getCount(), carried.getCount());
                    inSlot.grow(moved);
                    carried.shrink(moved);
                    slot.setChanged();
                } else if (carried.isEmpty() || slot.mayPlace(carried)) {
                    ItemStack previous = inSlot;
                    slot.set(carried);
                    carried = previous;
                }
            }
            case SWAP -> {
                Inventory inventory = player.getInventory();
                int target = button == 40 ? Inventory.SLOT_OFFHAND : button;
                if (target >= 0 && (target < Inventory.SELECTION_SIZE || target == Inventory.SLOT_OFFHAND)) {
                    ItemStack other = inventory.getItem(target);
                    inventory.setItem(target, inSlot);
                    slot.set(other);
                }
            }
            case THROW -> {
                if (!inSlot.isEmpty()) {
                    ItemStack thrown = slot.remove(button == 1 ? inSlot.getCount() : 1);
                    player.drop(thrown, true);
                }
            }
            default -> {
            }
        }
    }

    /** The menu closes: whatever the cursor holds goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) {
                player.drop(carried, false, false);
            }
            carried = ItemStack.EMPTY;
        }
    }
}
