// Stand-in for net.minecraft.world.inventory.BrewingStandMenu: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;

/** Slots 0-2 potions, 3 ingredient, 4 fuel, then the player's main slots and hotbar. */
public class BrewingStandMenu extends AbstractContainerMenu {
    public BrewingStandMenu(int containerId, Inventory inventory, Container brewingStand) {
        super(containerId);
        addSlot(new PotionSlot(brewingStand, 0, 56, 51));
        addSlot(new PotionSlot(brewingStand, 1, 79, 58));
        addSlot(new PotionSlot(brewingStand, 2, 102, 51));
        addSlot(new IngredientsSlot(inventory.player.level().potionBrewing(), brewingStand, 3, 79, 17));
        // The fuel slot takes any item here, while the game's only takes blaze powder.
        addSlot(new Slot(brewingStand, 4, 17, 17));
        for (int i = 9; i < Inventory.INVENTORY_SIZE; i++) {
            addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < Inventory.SELECTION_SIZE; i++) {
            addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        }
    }

    static class IngredientsSlot extends Slot {
        private final PotionBrewing potionBrewing;

        IngredientsSlot(PotionBrewing potionBrewing, Container container, int slot, int x, int y) {
            super(container, slot, x, y);
            this.potionBrewing = potionBrewing;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return potionBrewing.isIngredient(stack);
        }
    }

    static class PotionSlot extends Slot {
        PotionSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return mayPlaceItem(stack);
        }

        public static boolean mayPlaceItem(ItemStack stack) {
            // Only splash potions fit here; the game also takes normal and lingering potions and
            // glass bottles.
            return stack.is(Items.SPLASH_POTION);
        }
    }
}
