/*
 * Lets the three revive potions sit in brewing-stand bottle slots and be upgraded one tier at a
 * time. Both hooks run before the vanilla method body: setting a return value cancels vanilla, and
 * leaving it unset lets vanilla decide.
 */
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
public class BrewingRecipeRegistryMixin {

    @Inject(method = "isContainer", at = @At("HEAD"), cancellable = true)
    private void betterRevive$allowCustomPotionTypes(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only these three items are forced to true; for any other stack nothing is set and the
        // vanilla container check runs.
        if (stack.is(ModItems.REVIVE_POTION_1.get())
                || stack.is(ModItems.REVIVE_POTION_2.get())
                || stack.is(ModItems.REVIVE_POTION_3.get())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mix", at = @At("HEAD"), cancellable = true)
    private void betterRevive$craftCustom(ItemStack ingredient, ItemStack input, CallbackInfoReturnable<ItemStack> cir) {
        // Craft tier 2 custom potion
        if (input.is(ModItems.REVIVE_POTION_1.get()) && ingredient.is(Items.HONEYCOMB)) {
            // Example: tier 1 plus honeycomb yields a new single tier 2 stack; any other pairing
            // falls through to vanilla.
            cir.setReturnValue(new ItemStack(ModItems.REVIVE_POTION_2.get()));
            return;
        }
        // Craft tier 3 custom potion
        if (input.is(ModItems.REVIVE_POTION_2.get()) && ingredient.is(Items.BLAZE_ROD)) {
            cir.setReturnValue(new ItemStack(ModItems.REVIVE_POTION_3.get()));
        }
    }
}
