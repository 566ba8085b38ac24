// Stand-in for net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    private final Action action;

    public ServerboundPlayerActionPacket(Action action) {
        this.action = action;
    }

    public Action getAction() { return action; }

    /**
     * Lacks the game's block-digging and release-use actions.
     */
    public enum Action {
        DROP_ALL_ITEMS,
        DROP_ITEM,
        SWAP_ITEM_WITH_OFFHAND
    }
}
