/*
 * Mixin applies this interface to Display.ItemDisplay, so callers that cast an item display to it
 * can set the item stack it shows and the display context used to render it.
 */
package de.selrivik.better_revive.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.ItemDisplay.class)
public interface DisplayItemDisplayInvoker {
    @Invoker("setItemStack")
    void betterRevive$invokeSetItemStack(ItemStack itemStack);

    @Invoker("setItemTransform")
    void betterRevive$invokeSetItemTransform(ItemDisplayContext itemTransform);
}
