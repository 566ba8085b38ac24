// Stand-in for net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile: only what the mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableItemProjectile extends Entity {
    private static final double GRAVITY = 0.05;

    private ItemStack item = ItemStack.EMPTY;
    private Entity owner;
    private UUID ownerUuid;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z,
                                      Level level, ItemStack item) {
        this(type, level);
        setPos(x, y, z);
        setItem(item);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner, Level level,
                                      ItemStack item) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, item);
        setOwner(owner);
    }

    protected abstract Item getDefaultItem();

    public ItemStack getItem() {
        return item.isEmpty() ? new ItemStack(getDefaultItem()) : item;
    }

    public void setItem(ItemStack item) {
        this.item = item.copy();
    }

    public Entity getOwner() {
        if (owner == null && ownerUuid != null && level() instanceof ServerLevel serverLevel) {
            owner = serverLevel.getEntity(ownerUuid);
        }
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
        this.ownerUuid = owner == null ? null : owner.getUUID();
    }

    /** Sets the motion from the shooter's pitch and yaw (degrees) with the given speed. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(Math.toRadians(xRot + zOffset));
        double dz = Math.cos(yaw) * Math.cos(pitch);
        shoot(dx, dy, dz, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.getDeltaMovement();
        Vec3 motion = getDeltaMovement();
        // The shooter's vertical motion is never added, while the game adds it when the shooter is
        // off the ground.
        setDeltaMovement(motion.x + shooterMotion.x, motion.y, motion.z + shooterMotion.z);
    }

    public void shoot(double dx, double dy, double dz, float velocity, float inaccuracy) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0) {
            setDeltaMovement(0, 0, 0);
            return;
        }
        double spread = 0.0172275 * inaccuracy;
        setDeltaMovement((dx / length + java.util.concurrent.ThreadLocalRandom.current().nextGaussian() * spread) * velocity,
                (dy / length + java.util.concurrent.ThreadLocalRandom.current().nextGaussian() * spread) * velocity,
                (dz / length + java.util.concurrent.ThreadLocalRandom.current().nextGaussian() * spread) * velocity);
    }

    /** Moves along its motion in small steps; the first solid block on the way is hit. */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        Level level = level();
        // Only a non-air block at each step point counts as a hit, always reported on the up face;
        // block shapes and entities are not checked, unlike the game.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(motion.x * motion.x + motion.y * motion.y + motion.z * motion.z) * 4));
        for (int i = 0; i < steps && !isRemoved(); i++) {
            double nx = getX() + motion.x / steps;
            double ny = getY() + motion.y / steps;
            double nz = getZ() + motion.z / steps;
            BlockPos next = BlockPos.containing(nx, ny, nz);
            if (level != null && !level.getBlockState(next).isAir()) {
                onHit(new BlockHitResult(new Vec3(nx, ny, nz), Direction.UP, next, false));
                return;
            }
            setPos(nx, ny, nz);
        }
        if (level != null && getY() < level.getMinY() - 64) {
            discard();
            return;
        }
        // Gravity here is 0.05 per tick and water drag is not applied, while the game's throwable
        // projectiles use 0.03 and slow more in water.
        setDeltaMovement(motion.x * 0.99, motion.y * 0.99 - GRAVITY, motion.z * 0.99);
    }

    protected void onHit(HitResult hitResult) {
    }
}
