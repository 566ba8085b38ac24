/*
 * Finds a standing spot near a grave or near a requested foot position. find searches outward and
 * returns the bottom center of the first block whose feet and head cells pass isSafe, or null if
 * none does. findNearGrave starts one block above the grave and passes the grave position as an
 * extra accepted support below the feet. findNearFeet gives no such extra support.
 */
package de.selrivik.better_revive.util;

import de.selrivik.better_revive.block.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SafeTeleportHelper
{
    private SafeTeleportHelper() {}

    public static Vec3 findNearGrave(ServerLevel level, BlockPos gravePos)
    {
        return find(level, gravePos.above(), gravePos);
    }

    public static Vec3 findNearFeet(ServerLevel level, BlockPos desiredFeet)
    {
        return find(level, desiredFeet, null);
    }

    private static Vec3 find(ServerLevel level, BlockPos originFeet, BlockPos specialSupport)
    {
        // Height is the outer loop and only goes upward, so a lower spot at any radius is
        // preferred over a higher one near the origin. Five layers of a 7 by 7 square mean at most
        // 245 positions are checked.
        for (int y = 0; y <= 4; y++)
        {
            for (int radius = 0; radius <= 3; radius++)
            {
                for (int dx = -radius; dx <= radius; dx++)
                {
                    for (int dz = -radius; dz <= radius; dz++)
                    {
                        // Only check the outer ring of each radius
                        if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius)
                        {
                            continue;
                        }
                        BlockPos feet = originFeet.offset(dx, y, dz);
                        if (isSafe(level, feet, specialSupport))
                        {
                            return Vec3.atBottomCenterOf(feet);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isSafe(ServerLevel level, BlockPos feet, BlockPos specialSupport)
    {
        // Both the feet cell and the head cell must lie inside the level's vertical range.
        if (feet.getY() < level.getMinY() || feet.above().getY() >= level.getMaxY())
        {
            return false;
        }
        // The player needs two collision-free cells, one for the feet and one for the head.
        if (!hasNoCollision(level, feet) || !hasNoCollision(level, feet.above()))
        {
            return false;
        }
        if (level.getFluidState(feet).is(FluidTags.LAVA) || level.getFluidState(feet.above()).is(FluidTags.LAVA))
        {
            return false;
        }
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(feet.above());
        if (isDangerous(feetState) || isDangerous(headState))
        {
            return false;
        }

        BlockPos below = feet.below();
        BlockState support = level.getBlockState(below);
        // Standing on these blocks would damage the player, even though they give solid support.
        if (support.is(Blocks.MAGMA_BLOCK)
                || support.is(Blocks.CAMPFIRE)
                || support.is(Blocks.SOUL_CAMPFIRE))
        {
            return false;
        }
        // Support counts if the block below has a collision shape, is the grave block, or the feet
        // cell holds any fluid so the player can float there.
        boolean supported = !support.getCollisionShape(level, below).isEmpty()
                || support.is(ModBlocks.GRAVE_BLOCK.get())
                || !level.getFluidState(feet).isEmpty();
        // When specialSupport is set, the block directly below it is accepted even without the
        // support found above. The lava, fire and hot-block checks still apply first.
        return supported || (specialSupport != null && below.equals(specialSupport));
    }

    private static boolean hasNoCollision(ServerLevel level, BlockPos pos)
    {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static boolean isDangerous(BlockState state)
    {
        return state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.POWDER_SNOW);
    }
}
