package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.ModItems;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1845;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1845.class)
public class BrewingRecipeRegistryMixin {

    /**
     * Returning true at HEAD skips the original check, so the three revive tiers always count as
     * valid inputs; other stacks reach the normal logic.
     */
    @Inject(method = "method_59700", at = @At("HEAD"), cancellable = true)
    private void betterRevive$allowCustomPotionTypes(class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        if (stack.method_31574(ModItems.REVIVE_POTION_1)
                || stack.method_31574(ModItems.REVIVE_POTION_2)
                || stack.method_31574(ModItems.REVIVE_POTION_3)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Only the tier 1 to 2 and 2 to 3 steps are handled; every other pair, including a tier 3
     * input, reaches the original method.
     */
    @Inject(method = "method_8078", at = @At("HEAD"), cancellable = true)
    private void betterRevive$craftCustom(class_1799 ingredient, class_1799 input, CallbackInfoReturnable<class_1799> cir) {
        // Craft tier 2 custom potion
        if (input.method_31574(ModItems.REVIVE_POTION_1) && ingredient.method_31574(class_1802.field_20414)) {
            cir.setReturnValue(new class_1799(ModItems.REVIVE_POTION_2));
            return;
        }
        // Craft tier 3 custom potion
        if (input.method_31574(ModItems.REVIVE_POTION_2) && ingredient.method_31574(class_1802.field_8894)) {
            cir.setReturnValue(new class_1799(ModItems.REVIVE_POTION_3));
        }
    }
}
