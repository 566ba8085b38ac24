// Stand-in for net.minecraft.world.level.LevelReader: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    boolean hasChunkAt(BlockPos pos);

    // The first Y above the highest block of the column that the heightmap counts.
    int getHeight(Heightmap.Types type, int x, int z);
}
