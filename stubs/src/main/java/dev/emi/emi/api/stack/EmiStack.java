// Stand-in for dev.emi.emi.api.stack.EmiStack: only what the mod calls.
package dev.emi.emi.api.stack;

import net.minecraft.world.item.ItemStack;

/** One item stack as EMI shows it. */
public final class EmiStack {
    private final ItemStack stack;

    private EmiStack(ItemStack stack) {
        this.stack = stack;
    }

    public static EmiStack of(ItemStack stack) {
        return new EmiStack(stack.copy());
    }

    public ItemStack getItemStack() {
        return stack.copy();
    }
}
