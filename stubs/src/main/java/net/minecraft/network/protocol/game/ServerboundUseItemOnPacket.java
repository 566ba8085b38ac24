// Stand-in for net.minecraft.network.protocol.game.ServerboundUseItemOnPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** A right-click on a block with the item in the hand. */
public class ServerboundUseItemOnPacket {
    private final BlockHitResult blockHit;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult blockHit, int sequence) {
        this.blockHit = blockHit;
    }

    public BlockHitResult getHitResult() { return blockHit; }
}
