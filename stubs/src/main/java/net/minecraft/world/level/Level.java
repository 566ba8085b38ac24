// Stand-in for net.minecraft.world.level.Level: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * A level: block states (air where nothing is stored), block entities, entities and scheduled
 * ticks, all kept in maps. The build height is minY (inclusive) to getMaxY() (exclusive).
 */
public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minY;
    private final int height;
    protected final RandomSource random = RandomSource.create();
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private RegistryAccess registryAccess;
    protected long gameTime;
    private net.minecraft.world.item.alchemy.PotionBrewing potionBrewing;

    /** A tick waiting to run at a game time; the target is a Block or a Fluid. */
    public record ScheduledTick(BlockPos pos, Object target, long triggerTime) {
    }

    /** A client-side overworld. */
    protected Level() {
        this(OVERWORLD, true, -64, 384);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The brewing rules the brewing stands of this world use. */
    public net.minecraft.world.item.alchemy.PotionBrewing potionBrewing() {
        if (potionBrewing == null) {
            // Lazily built with the splash potion as the only container and no mixes, so nothing
            // brews; Minecraft's server supplies the full vanilla brewing rules.
            potionBrewing = net.minecraft.world.item.alchemy.PotionBrewing.bootstrap();
        }
        return potionBrewing;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public MinecraftServer getServer() {
        // Always null unless a subclass overrides it; in Minecraft a server level returns its
        // server and a client level returns null.
        return null;
    }

    public RegistryAccess registryAccess() {
        if (registryAccess == null) {
            registryAccess = new RegistryAccess.ImmutableRegistryAccess(BuiltInRegistries.all());
        }
        return registryAccess;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        // Any unstored position reads as plain air, even outside the build height, where Minecraft
        // returns void air.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    /** The stored (non-air) block states. */
    public Map<BlockPos, BlockState> blockStates() {
        return java.util.Collections.unmodifiableMap(blockStates);
    }

    public Map<BlockPos, BlockEntity> blockEntities() {
        return java.util.Collections.unmodifiableMap(blockEntities);
    }

    /**
     * Stores the state; replaces, creates or drops the block entity as the block requires; unless
     * the flags hold UPDATE_KNOWN_SHAPE, lets the six neighbours update their shape.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blockStates.remove(key);
        } else {
            blockStates.put(key, state);
        }
        onBlockChanged(key);
        BlockEntity existing = blockEntities.get(key);
        if (existing != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            existing.setRemoved();
            blockEntities.remove(key);
            existing = null;
        }
        if (state.hasBlockEntity()) {
            if (existing == null) {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(key, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            } else {
                existing.setBlockState(state);
            }
        }
        // Only neighbour shapes are updated, with no depth limit; unlike Minecraft there are no
        // neighborChanged calls for UPDATE_NEIGHBORS, no onPlace or removal callbacks and no
        // client sync.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            int neighbourFlags = (flags & ~Block.UPDATE_NEIGHBORS) | Block.UPDATE_KNOWN_SHAPE;
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = key.relative(direction);
                BlockState neighbour = getBlockState(neighbourPos);
                BlockState updated = neighbour.updateShape(this, this, neighbourPos, direction.getOpposite(), key, state, random);
                if (updated != neighbour) {
                    setBlock(neighbourPos, updated, neighbourFlags);
                }
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** Replaces the block by what its fluid leaves behind (water stays, anything else becomes air). */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState remaining = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, remaining, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    /** Hook for subclasses: a block at the position changed. */
    protected void onBlockChanged(BlockPos pos) {
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        // Every position counts as loaded here, unlike Minecraft, which checks the chunk.
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, getMaxY() - 1, z);
        for (int y = getMaxY() - 1; y >= getMinY(); y--) {
            pos.set(x, y, z);
            if (type.isOpaque().test(getBlockState(pos))) {
                return y + 1;
            }
        }
        return getMinY();
    }

    // ---- scheduled ticks ----

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Duplicates for the same position and target pile up here; Minecraft ignores a tick
        // already scheduled for that position and block.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), fluid, gameTime + delay));
    }

    /** Removes and returns the ticks due at the current game time. */
    protected List<ScheduledTick> takeDueTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(tick -> {
            if (tick.triggerTime() <= gameTime) {
                due.add(tick);
                return true;
            }
            return false;
        });
        return due;
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        // A second entity with the same UUID replaces the first here; Minecraft refuses to add it.
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        if (entity != null && (entity.isRemoved() || entity.level() != this)) {
            entities.remove(uuid);
            return null;
        }
        return entity;
    }

    /** The entities living in this level (discarded or moved ones are dropped). */
    public List<Entity> getAllEntities() {
        entities.values().removeIf(entity -> entity.isRemoved() || entity.level() != this);
        return List.copyOf(entities.values());
    }

    /** Entities of the class whose position lies in the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            // Tests only the entity's position; Minecraft selects entities whose bounding box
            // intersects the box.
            if (type.isInstance(entity) && box.contains(entity.getX(), entity.getY(), entity.getZ())) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    // ---- sounds (not played by the stand-in) ----

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
