/*
 * Makes the brewing menu's potion slots accept the three revive potions, matching the block entity
 * hook that permits the same items in the stand's first three slots.
 */
package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.ModItems;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.inventory.BrewingStandMenu$PotionSlot")
public class PotionSlotMixin {

    @Inject(method = "mayPlaceItem", at = @At("HEAD"), cancellable = true)
    private static void betterRevive$allowCustomPotions(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (stack.is(ModItems.REVIVE_POTION_1.get()) ||
            stack.is(ModItems.REVIVE_POTION_2.get()) ||
            stack.is(ModItems.REVIVE_POTION_3.get())) {
            // Cancelling here skips vanilla's check, and other stacks fall through to it.
            cir.setReturnValue(true);
        }
    }
}
