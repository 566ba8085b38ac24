// Stand-in for net.minecraft.world.entity.Entity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /**
     * One instance is shared by all entities, whereas in the game damageSources() comes from the
     * entity's level.
     */
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private Vec3 deltaMovement;
    private UUID uuid = UUID.randomUUID();
    private Component customName;
    private boolean removed;
    private double fallDistance;
    protected final RandomSource random = RandomSource.create();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getEyeHeight() {
        // Always 85% of the type's height, which is the game's default, without regard to pose or
        // any eye height a type sets itself.
        return type == null ? 0.0F : type.getHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement == null ? new Vec3(0, 0, 0) : deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type == null ? Component.literal(getClass().getSimpleName()) : type.getDescription();
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isInWater() {
        // Looks up the fluid at the block position on every call, whereas the game uses a flag
        // that the tick updates from the bounding box.
        return level != null && level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public boolean isInLava() {
        return level != null && level.getFluidState(blockPosition()).is(FluidTags.LAVA);
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    /** Moves to the position (and level); relative flags add the value to the current one. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
                              float xRot, boolean resetCamera) {
        // Only swaps the level field and ignores resetCamera, whereas the game replaces a
        // non-player entity that moves to another level with a copy in that level.
        this.level = level;
        setPos(relatives.contains(Relative.X) ? this.x + x : x, relatives.contains(Relative.Y) ? this.y + y : y,
                relatives.contains(Relative.Z) ? this.z + z : z);
        setYRot(relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot);
        setXRot(relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot);
        fallDistance = 0;
        return true;
    }

    /**
     * Does nothing here, whereas the game's tick runs the base entity tick.
     */
    public void tick() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
