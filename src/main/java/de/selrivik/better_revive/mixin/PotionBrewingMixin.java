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
public abstract class PotionBrewingMixin {
    /**
     * This runs before the original method and only overrides when a mod recipe matches. Otherwise
     * the original logic still decides.
     */
    @Inject(method = "method_8072", at = @At("HEAD"), cancellable = true)
    private static void betterRevive$hasMix(class_1799 input, class_1799 ingredient, CallbackInfoReturnable<Boolean> cir) {
        if (!betterRevive$result(input, ingredient).method_7960()) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_8078", at = @At("HEAD"), cancellable = true)
    private static void betterRevive$mix(class_1799 ingredient, class_1799 input, CallbackInfoReturnable<class_1799> cir) {
        class_1799 result = betterRevive$result(input, ingredient);
        if (!result.method_7960()) {
            cir.setReturnValue(result);
        }
    }

    /**
     * A new stack is built on every call, so callers never share one instance. The empty stack
     * means no match.
     */
    private static class_1799 betterRevive$result(class_1799 input, class_1799 ingredient) {
        if (input.method_31574(class_1802.field_8436) && ingredient.method_31574(class_1802.field_8463)) {
            return new class_1799(ModItems.REVIVE_POTION_1);
        }
        if (input.method_31574(ModItems.REVIVE_POTION_1) && ingredient.method_31574(class_1802.field_20414)) {
            return new class_1799(ModItems.REVIVE_POTION_2);
        }
        if (input.method_31574(ModItems.REVIVE_POTION_2) && ingredient.method_31574(class_1802.field_8894)) {
            return new class_1799(ModItems.REVIVE_POTION_3);
        }
        return class_1799.field_8037;
    }
}
