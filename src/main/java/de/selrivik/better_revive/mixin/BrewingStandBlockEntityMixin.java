/*
 * Lets the brewing stand's block entity accept the three revive potion items in its first three
 * slots by returning true before the normal placement check runs. Any other item, or any other
 * slot, is still decided by the unchanged check.
 */
package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BrewingStandBlockEntity.class)
public class BrewingStandBlockEntityMixin {

    @Inject(method = "canPlaceItem", at = @At("HEAD"), cancellable = true)
    private void betterRevive$allowCustomPotions(int slot, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only slot indices 0 to 2 are handled here, so a revive potion offered to index 3 or
        // above falls through to vanilla logic.
        if (slot < 3) {
            if (stack.is(ModItems.REVIVE_POTION_1.get()) ||
                stack.is(ModItems.REVIVE_POTION_2.get()) ||
                stack.is(ModItems.REVIVE_POTION_3.get())) {
                // Setting a return value cancels the method at its head.
                cir.setReturnValue(true);
            }
        }
    }
}
