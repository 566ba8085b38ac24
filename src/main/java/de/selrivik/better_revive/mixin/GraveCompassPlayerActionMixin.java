/*
 * Refuses player-action packets that would drop a grave compass or swap it between hands. The
 * check runs before the server's own handling. A refused packet is cancelled, and the open menu is
 * resent so the client shows the compass back in place.
 */
package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.item.GraveCompassItem;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class GraveCompassPlayerActionMixin {
    @Shadow
    public ServerPlayer player;

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void betterRevive$lockGraveCompass(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        ServerboundPlayerActionPacket.Action action = packet.getAction();
        boolean selectedCompass = GraveCompassItem.isGraveCompass(this.player.getMainHandItem());
        // Because && binds tighter than ||, this means: main hand holds a compass and the action
        // is drop, drop-all or hand swap; or the action is hand swap and the offhand holds one. A
        // swap is refused whichever hand holds the compass, and other actions pass through.
        boolean block = selectedCompass && (action == ServerboundPlayerActionPacket.Action.DROP_ITEM
                || action == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
                || action == ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND)
                || action == ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND
                && GraveCompassItem.isGraveCompass(this.player.getOffhandItem());
        if (!block) {
            return;
        }
        ci.cancel();
        this.player.containerMenu.sendAllDataToRemote();
    }
}
