// Stand-in for net.minecraftforge.event.level.BlockEvent: only what the mod calls.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.event.MutableEvent;

public abstract class BlockEvent extends MutableEvent {
    private final Level level;
    private final BlockState state;

    /**
     * pos is dropped in this stub, while Forge's BlockEvent keeps it and returns it from getPos.
     */
    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.state = state;
    }

    public Level getLevel() { return level; }
    public BlockState getState() { return state; }

    /** Posted before a player breaks a block; cancelling it keeps the block. */
    public static class BreakEvent extends BlockEvent {
        public static final CancellableEventBus<BreakEvent> BUS = CancellableEventBus.create(BreakEvent.class);

        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }
}
