// Stand-in for net.minecraft.network.protocol.game.ServerboundUseItemPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;

public class ServerboundUseItemPacket {
    private final InteractionHand hand;

    public ServerboundUseItemPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public InteractionHand hand() { return hand; }
}
