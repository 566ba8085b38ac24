/*
 * Removes any item entity carrying a grave compass the first time it ticks. The check runs at the
 * head of tick, so the entity is discarded and the rest of its tick is cancelled before any
 * vanilla item-entity logic runs.
 */
package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.GraveCompassItem;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class GraveCompassItemEntityMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void betterRevive$discardDroppedGraveCompass(CallbackInfo ci) {
        ItemEntity self = (ItemEntity) (Object) this;
        if (!GraveCompassItem.isGraveCompass(self.getItem())) {
            return;
        }
        self.discard();
        ci.cancel();
    }
}
