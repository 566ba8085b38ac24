package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PotionBrewing.class)
public abstract class PotionBrewingMixin {
    /**
     * Instance handlers, since hasMix and mix are instance methods of PotionBrewing. This runs before the original method and only overrides when a mod recipe matches. Otherwise
     * the original logic still decides.
     */
    @Inject(method = "hasMix", at = @At("HEAD"), cancellable = true)
    private void betterRevive$hasMix(ItemStack input, ItemStack ingredient, CallbackInfoReturnable<Boolean> cir) {
        if (!betterRevive$result(input, ingredient).isEmpty()) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mix", at = @At("HEAD"), cancellable = true)
    private void betterRevive$mix(ItemStack ingredient, ItemStack input, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack result = betterRevive$result(input, ingredient);
        if (!result.isEmpty()) {
            cir.setReturnValue(result);
        }
    }

    /** The brewing stand takes only ingredients: the three that the mixes below use count as such; any other stack falls through. */
    @Inject(method = "isIngredient", at = @At("HEAD"), cancellable = true)
    private void betterRevive$isIngredient(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (stack.is(Items.GOLDEN_APPLE) || stack.is(Items.HONEYCOMB) || stack.is(Items.BLAZE_ROD)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * A new stack is built on every call, so callers never share one instance. The empty stack
     * means no match.
     */
    private static ItemStack betterRevive$result(ItemStack input, ItemStack ingredient) {
        if (input.is(Items.SPLASH_POTION) && ingredient.is(Items.GOLDEN_APPLE)) {
            return new ItemStack(ModItems.REVIVE_POTION_1.get());
        }
        if (input.is(ModItems.REVIVE_POTION_1.get()) && ingredient.is(Items.HONEYCOMB)) {
            return new ItemStack(ModItems.REVIVE_POTION_2.get());
        }
        if (input.is(ModItems.REVIVE_POTION_2.get()) && ingredient.is(Items.BLAZE_ROD)) {
            return new ItemStack(ModItems.REVIVE_POTION_3.get());
        }
        return ItemStack.EMPTY;
    }
}
