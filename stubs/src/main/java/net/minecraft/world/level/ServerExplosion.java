// Stand-in for net.minecraft.world.level.ServerExplosion: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * An explosion: the non-air blocks whose centre lies within the radius are picked, Forge's Detonate
 * listeners may remove some, living entities within twice the radius take explosion damage (more
 * the closer they are), then each remaining block is hit.
 */
public record ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) implements Explosion {
    public void explode() {
        List<BlockPos> blocks = new ArrayList<>();
        BlockPos origin = BlockPos.containing(center);
        int reach = (int) Math.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (!level.getBlockState(pos).isAir() && pos.distToCenterSqr(center) <= radius * radius) {
                        blocks.add(pos);
                    }
                }
            }
        }
        ExplosionEvent.Detonate.BUS.post(new ExplosionEvent.Detonate(level, blocks));
        double reachSqr = 4.0 * radius * radius;
        AABB box = new AABB(center.x - 2 * radius, center.y - 2 * radius, center.z - 2 * radius,
                center.x + 2 * radius, center.y + 2 * radius, center.z + 2 * radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box)) {
            double distanceSqr = entity.distanceToSqr(center.x, center.y, center.z);
            if (distanceSqr < reachSqr) {
                float damage = (float) ((1.0 - Math.sqrt(distanceSqr) / (2.0 * radius)) * 8.0 * radius);
                entity.hurtServer(level, entity.damageSources().explosion(source, source), damage);
            }
        }
        for (BlockPos pos : blocks) {
            level.getBlockState(pos).onExplosionHit(level, pos, this, (stack, at) -> { });
        }
    }
}
