// Stand-in for net.minecraft.world.inventory.InventoryMenu: only what the mod calls.
package net.minecraft.world.inventory;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slots: 0 craft result, 1-4 craft grid, 5-8 armour (head to feet), 9-35 main, 36-44 hotbar, 45 offhand. */
public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;
    private final ItemStack[] craft = new ItemStack[5];

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.owner = owner;
        Arrays.fill(craft, ItemStack.EMPTY);
        // The result slot shares this plain array with the grid, so nothing is crafted and items
        // can be placed in it, unlike the game.
        Container craftContainer = new Container() {
            public int getContainerSize() { return craft.length; }
            public boolean isEmpty() { return Arrays.stream(craft).allMatch(ItemStack::isEmpty); }
            public ItemStack getItem(int slot) { return craft[slot]; }
            public ItemStack removeItem(int slot, int count) { return craft[slot].split(count); }
            public void setItem(int slot, ItemStack stack) { craft[slot] = stack; }
            public void setChanged() { }
            public void clearContent() { Arrays.fill(craft, ItemStack.EMPTY); }
        };
        for (int i = 0; i < 5; i++) {
            addSlot(new Slot(craftContainer, i, 0, 0));
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, Inventory.SLOT_ARMOR_START + 3 - i, 8, 8 + i * 18));
        }
        for (int i = 9; i < Inventory.INVENTORY_SIZE; i++) {
            addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < Inventory.SELECTION_SIZE; i++) {
            addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        }
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    public Player getOwner() {
        return owner;
    }
}
