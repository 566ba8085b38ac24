/*
 * Removes every position holding a grave block from an explosion's position list field_9188 when
 * method_8350 starts, before its body reads that list. Each position's block state is looked up
 * through field_9187, and matches are removed in place.
 */
package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.block.ModBlocks;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class ExplosionMixin {

    @Shadow private ObjectArrayList<class_2338> field_9188;
    @Shadow private class_1937 field_9187;

    // Drops grave blocks from the affected list before the explosion is applied to the world
    @Inject(method = "method_8350", at = @At("HEAD"))
    private void betterRevive$protectGraves(boolean particles, CallbackInfo ci) {
        // A null or empty list has nothing to scan, so no lookups and no log line happen.
        if (field_9188 == null || field_9188.isEmpty()) return;

        int removed = 0;
        class_2338 lastRemoved = null;
        // Removing through the iterator keeps the traversal valid while the list shrinks.
        ObjectListIterator<class_2338> it = field_9188.iterator();
        while (it.hasNext()) {
            class_2338 pos = it.next();
            if (field_9187.method_8320(pos).method_27852(ModBlocks.GRAVE_BLOCK)) {
                it.remove();
                removed++;
                // Only the most recent match is kept, e.g. three graves removed logs a count of 3
                // and the last one found.
                lastRemoved = pos;
            }
        }
        // Logging happens only when at least one grave was protected.
        if (removed > 0) {
            BetterRevive.LOGGER.warn("Protected {} grave block(s) from explosion's affected list (e.g. {}).",
                removed, lastRemoved);
        }
    }
}
