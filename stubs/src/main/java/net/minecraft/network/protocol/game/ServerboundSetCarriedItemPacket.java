// Stand-in for net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket: the hotbar slot the client selected.
package net.minecraft.network.protocol.game;

public class ServerboundSetCarriedItemPacket {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() { return slot; }
}
