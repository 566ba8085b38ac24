package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.ModItems;

import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net/minecraft/class_1708$class_1711")
public class PotionSlotMixin {

    /**
     * Static to match its static target. Stacks other than the three revive potions fall through
     * to the original method; this handler never returns false.
     */
    @Inject(method = "method_7631", at = @At("HEAD"), cancellable = true)
    private static void betterRevive$allowCustomPotions(class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        if (stack.method_31574(ModItems.REVIVE_POTION_1) ||
            stack.method_31574(ModItems.REVIVE_POTION_2) ||
            stack.method_31574(ModItems.REVIVE_POTION_3)) {
            cir.setReturnValue(true);
        }
    }
}
