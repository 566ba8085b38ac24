/*
 * Shields grave compasses from Inventory.dropAll: the HEAD hook copies every matching stack into a
 * per-inventory list and empties its slot, so dropAll finds nothing there, and the TAIL hook adds
 * the copies back.
 */
package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.GraveCompassItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps grave compasses in the inventory when dropAll runs.
 * This mixin temporarily removes them before dropAll and restores
 * them afterward.
 */
@Mixin(Inventory.class)
public abstract class PlayerInventoryDropAllMixin {

    /**
     * Holds the copies only between the HEAD and TAIL hooks of one dropAll call, and is null
     * otherwise.
     */
    @Unique
    private List<ItemStack> betterRevive$savedCompasses;

    @Inject(method = "dropAll", at = @At("HEAD"))
    private void betterRevive$saveCompassesBeforeDrop(CallbackInfo ci) {
        Inventory self = (Inventory) (Object) this;
        betterRevive$savedCompasses = new ArrayList<>();

        for (int i = 0; i < self.getContainerSize(); i++) {
            ItemStack stack = self.getItem(i);
            if (GraveCompassItem.isGraveCompass(stack)) {
                // The copy is taken before the slot is set to EMPTY, so the saved stack stays
                // intact while dropAll runs.
                betterRevive$savedCompasses.add(stack.copy());
                self.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    @Inject(method = "dropAll", at = @At("TAIL"))
    private void betterRevive$restoreCompassesAfterDrop(CallbackInfo ci) {
        if (betterRevive$savedCompasses != null && !betterRevive$savedCompasses.isEmpty()) {
            Inventory self = (Inventory) (Object) this;
            for (ItemStack compass : betterRevive$savedCompasses) {
                // Inventory.add fills the first slot that fits, so a compass may come back to a
                // different slot than the one it left.
                self.add(compass);
            }
            betterRevive$savedCompasses = null;
            return;
        }
        betterRevive$savedCompasses = null;
    }
}
