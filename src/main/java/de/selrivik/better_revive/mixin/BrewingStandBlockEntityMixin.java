package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.ModItems;

import net.minecraft.class_1799;
import net.minecraft.class_2589;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2589.class)
public class BrewingStandBlockEntityMixin {

    /**
     * Runs first; setReturnValue cancels the original, so the three revive potions are accepted
     * and every other stack keeps the original result.
     */
    @Inject(method = "method_5437", at = @At("HEAD"), cancellable = true)
    private void betterRevive$allowCustomPotions(int slot, class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        // Slots 3 and up always fall through to the original check.
        if (slot < 3) {
            if (stack.method_31574(ModItems.REVIVE_POTION_1) ||
                stack.method_31574(ModItems.REVIVE_POTION_2) ||
                stack.method_31574(ModItems.REVIVE_POTION_3)) {
                cir.setReturnValue(true);
            }
        }
    }
}
