// Stand-in for net.minecraft.world.level.block.entity.BrewingStandBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A brewing stand's five slots: 0-2 potions, 3 the ingredient, 4 the fuel. canPlaceItem (a mixin
 * target) decides what a slot takes, slot 3 only what PotionBrewing.isIngredient accepts; the
 * stand-in knows no fuel item, so slot 4 takes nothing and brewing burns no fuel. While the ingredient mixes with a bottle (PotionBrewing.hasMix), a brew runs
 * BREW_TIME ticks and then turns every bottle that mixes into PotionBrewing.mix's result.
 */
public class BrewingStandBlockEntity extends BlockEntity implements Container {
    public static final int INGREDIENT_SLOT = 3;
    public static final int FUEL_SLOT = 4;
    public static final int BREW_TIME = 400;

    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int brewTime;

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = items.get(slot).split(count);
        setChanged();
        return taken;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) {
            items.set(i, ItemStack.EMPTY);
        }
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == INGREDIENT_SLOT) {
            return level != null && level.potionBrewing().isIngredient(stack);
        }
        if (slot == FUEL_SLOT) {
            return false;
        }
        // Only splash potions are taken, and only into an empty slot. Minecraft's stand also takes
        // potions, lingering potions and glass bottles.
        return stack.is(Items.SPLASH_POTION) && getItem(slot).isEmpty();
    }

    /**
     * Unlike Minecraft, brewing here needs no fuel, does not stop when the ingredient is swapped
     * mid-brew, and never updates the block's bottle properties.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        PotionBrewing brewing = level.potionBrewing();
        boolean brewable = stand.isBrewable(brewing);
        if (stand.brewTime > 0) {
            stand.brewTime--;
            if (!brewable) {
                stand.brewTime = 0;
            } else if (stand.brewTime == 0) {
                stand.doBrew(brewing);
            }
        } else if (brewable) {
            stand.brewTime = BREW_TIME;
        }
    }

    private boolean isBrewable(PotionBrewing brewing) {
        ItemStack ingredient = items.get(INGREDIENT_SLOT);
        if (ingredient.isEmpty() || !brewing.isIngredient(ingredient)) {
            return false;
        }
        for (int i = 0; i < INGREDIENT_SLOT; i++) {
            if (!items.get(i).isEmpty() && brewing.hasMix(items.get(i), ingredient)) {
                return true;
            }
        }
        return false;
    }

    private void doBrew(PotionBrewing brewing) {
        ItemStack ingredient = items.get(INGREDIENT_SLOT);
        for (int i = 0; i < INGREDIENT_SLOT; i++) {
            if (!items.get(i).isEmpty() && brewing.hasMix(items.get(i), ingredient)) {
                items.set(i, brewing.mix(ingredient, items.get(i)));
            }
        }
        // The ingredient only shrinks. Minecraft also returns or drops its crafting remainder and
        // plays the brewing sound.
        ingredient.shrink(1);
        setChanged();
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
