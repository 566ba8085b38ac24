package de.selrivik.better_revive.mixin;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.item.GraveCompassItem;

import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerItemUseMixin {
    /**
     * This is not cancellable, so vanilla use handling still runs after handleUse. The handler is
     * first entered on the network thread, which hands the packet to the server thread; only that
     * second entry is handled here.
     */
    @Inject(method = "handleUseItem", at = @At("HEAD"))
    private void betterRevive$onUseItem(ServerboundUseItemPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        ServerPlayer player = self.player;
        if (player == null || !player.level().getServer().isSameThread()) {
            return;
        }
        // packet.hand() selects the main hand or offhand, so a compass in either hand triggers
        // handleUse.
        ItemStack stack = player.getItemInHand(packet.hand());
        if (GraveCompassItem.isGraveCompass(stack)) {
            BetterRevive.debug("ServerItemUseMixin: compass use by {}", player.getName().getString());
            GraveCompassItem.handleUse(player, stack);
        }
    }
}
