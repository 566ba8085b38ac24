// Stand-in for net.minecraft.world.level.block.entity.BrewingStandBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A brewing stand's five slots: 0-2 potions, 3 the ingredient, 4 the fuel. canPlaceItem (a mixin
 * target) decides what a slot takes; the stand-in knows no fuel item, so slot 4 takes nothing.
 */
public class BrewingStandBlockEntity extends BlockEntity {
    public static final int INGREDIENT_SLOT = 3;
    public static final int FUEL_SLOT = 4;

    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state);
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == INGREDIENT_SLOT) {
            return !stack.isEmpty();
        }
        if (slot == FUEL_SLOT) {
            return false;
        }
        return stack.is(Items.SPLASH_POTION) && getItem(slot).isEmpty();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        ContainerHelper.loadAllItems(input, items);
    }
}
