// Stand-in for net.minecraft.world.level.BlockGetter: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

// Read access to blocks; getMaxY() is the first Y above the build height (exclusive).
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    int getMinY();

    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight();
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y >= getMaxY();
    }
}
