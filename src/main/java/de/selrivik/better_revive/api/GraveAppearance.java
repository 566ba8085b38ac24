/*
 * Record of a grave marker's display item, vertical offset, scale and title override. Numbers are
 * clamped on construction, and the item is copied both then and on read.
 */
package de.selrivik.better_revive.api;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Visual customisation applied to decorative grave markers. */
public record GraveAppearance(ItemStack displayItem, double verticalOffset, float scale, Component titleOverride) {
    public GraveAppearance {
        displayItem = displayItem == null ? ItemStack.EMPTY : displayItem.copy();
        // Clamped to [-1.0, 3.0]. For example, 5.0 becomes 3.0 and -2.5 becomes -1.0; NaN passes
        // through unchanged.
        verticalOffset = Math.max(-1.0, Math.min(3.0, verticalOffset));
        // Clamped to [0.1, 4.0]. For example, 0 becomes 0.1 and 10 becomes 4.0.
        scale = Math.max(0.1F, Math.min(4.0F, scale));
    }

    /** Returns an independent display-stack copy. */
    @Override
    public ItemStack displayItem() {
        return displayItem.copy();
    }
}
