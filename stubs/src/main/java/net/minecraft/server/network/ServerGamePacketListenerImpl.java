// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/** The server end of one player's connection: handles the packets that player's client sends. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() { return server; }

    /** Drops the selected stack (or one item of it), or swaps the main hand with the offhand. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.getAction()) {
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                ItemStack held = player.getMainHandItem();
                if (held.isEmpty()) {
                    return;
                }
                ItemStack dropped = packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
                        ? held.copy() : held.split(1);
                if (packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                }
                player.drop(dropped, true);
            }
            case SWAP_ITEM_WITH_OFFHAND -> {
                ItemStack offhand = player.getOffhandItem();
                player.setItemInHand(InteractionHand.OFF_HAND, player.getMainHandItem());
                player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
            }
        }
    }

    /** A click in the open menu: the menu with that id handles it. */
    public void handleContainerClick(net.minecraft.network.protocol.game.ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId() && player.containerMenu.stillValid(player)) {
            player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
        }
    }

    /** Uses the item in the given hand; a packet read on another (network) thread is handled on the server thread. */
    public void handleUseItem(ServerboundUseItemPacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handleUseItem(packet));
            return;
        }
        ItemStack stack = player.getItemInHand(packet.hand());
        if (!stack.isEmpty()) {
            stack.getItem().use(player.level(), player, packet.hand());
        }
    }

    /** A right-click on a block: the block's own use (no block in the stand-in uses the held item). */
    public void handleUseItemOn(net.minecraft.network.protocol.game.ServerboundUseItemOnPacket packet) {
        net.minecraft.world.phys.BlockHitResult hit = packet.getHitResult();
        player.level().getBlockState(hit.getBlockPos()).useWithoutItem(player.level(), player, hit);
    }

    /** PERFORM_RESPAWN brings a dead player back; on a hardcore world as a spectator. */
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.isDeadOrDying()) {
            player = server.getPlayerList().respawn(player, false);
            if (player.level().getLevelData().isHardcore()) {
                player.setGameMode(GameType.SPECTATOR);
            }
        }
    }

    /** Selects a hotbar slot; any other slot number is ignored. */
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.getSlot() >= 0 && packet.getSlot() < Inventory.SELECTION_SIZE) {
            player.getInventory().setSelectedSlot(packet.getSlot());
        }
    }
}
