/*
 * Lets an add-on map an item stack to a revive method and tier, returning empty when the stack is
 * not recognised.
 */
package de.selrivik.better_revive.api;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public interface ReviveItemProvider {
    String id();
    Optional<ReviveItemDefinition> identify(ItemStack stack);
}
