/*
 * Blocks every container click that would move a grave compass. The click is cancelled at the head
 * of clicked when the clicked slot holds one, when the cursor stack holds one, or when a hotbar
 * swap targets a hotbar slot that holds one. On a server player, the whole menu is then resent so
 * the client's own prediction of the move is undone.
 */
package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.GraveCompassItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class GraveCompassMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void betterRevive$lockGraveCompass(int slotId, int button, ContainerInput containerInput, Player player, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // Slot ids outside the menu's slot list are read as an empty stack instead of being looked
        // up, so they never match.
        ItemStack clicked = slotId >= 0 && slotId < menu.slots.size() ? menu.slots.get(slotId).getItem() : ItemStack.EMPTY;
        // For SWAP clicks the button is read as a hotbar index; only 0 to 8 are checked against
        // the player's inventory.
        boolean hotbarSwap = containerInput == ContainerInput.SWAP && button >= 0 && button < 9 && GraveCompassItem.isGraveCompass(player.getInventory().getItem(button));
        if (!GraveCompassItem.isGraveCompass(clicked) && !GraveCompassItem.isGraveCompass(menu.getCarried()) && !hotbarSwap) {
            return;
        }
        ci.cancel();
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.containerMenu.sendAllDataToRemote();
        }
    }
}
