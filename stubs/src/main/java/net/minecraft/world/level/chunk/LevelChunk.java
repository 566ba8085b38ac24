// Stand-in for net.minecraft.world.level.chunk.LevelChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// A loaded chunk: a view of its level's blocks in one 16x16 column.
public class LevelChunk {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos blockPos) {
        return level.getBlockState(blockPos);
    }
}
