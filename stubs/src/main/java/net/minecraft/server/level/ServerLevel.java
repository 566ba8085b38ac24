// Stand-in for net.minecraft.server.level.ServerLevel: only what the mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;

/**
 * A server level. Chunks count as loaded when something loaded them (getChunk, a block change,
 * forcing) or when a player of this level is within VIEW_DISTANCE chunks. Its saved data lives in
 * the world folder: data/ for the overworld, dimensions/<namespace>/<path>/data/ for the others.
 */
public class ServerLevel extends Level {
    public static final int VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    private final PrimaryLevelData levelData;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, PrimaryLevelData levelData, Path worldFolder) {
        super(dimension, false, -64, 384);
        this.server = server;
        this.levelData = levelData;
        Path folder = dimension.equals(OVERWORLD) ? worldFolder
                : worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public PrimaryLevelData getLevelData() {
        return levelData;
    }

    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    // ---- chunks ----

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    boolean isChunkLoaded(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (loadedChunks.contains(key) || forcedChunks.contains(key)) {
            return true;
        }
        for (ServerPlayer player : players()) {
            BlockPos pos = player.blockPosition();
            if (Math.abs((pos.getX() >> 4) - chunkX) <= VIEW_DISTANCE && Math.abs((pos.getZ() >> 4) - chunkZ) <= VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return isChunkLoaded(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        loadedChunks.add(ChunkPos.asLong(chunkX, chunkZ));
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** Loads the chunk holding the position. */
    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Forces (or releases) the chunk; true when that changed its forced state. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (forced) {
            loadedChunks.add(key);
            return forcedChunks.add(key);
        }
        return forcedChunks.remove(key);
    }

    @Override
    protected void onBlockChanged(BlockPos pos) {
        loadedChunks.add(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    // ---- entities and players ----

    /** The server's players that are in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Entity entity = super.getEntity(uuid);
        if (entity != null) {
            return entity;
        }
        for (ServerPlayer player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** Entities of this level, players included. */
    @Override
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(super.getAllEntities());
        for (ServerPlayer player : players()) {
            if (!all.contains(player)) {
                all.add(player);
            }
        }
        return all;
    }

    /** Particles are not shown by the stand-in; returns how many players would see them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return players().size();
    }

    // ---- ticking ----

    /** One game tick: due scheduled ticks are dropped, block entities with a ticker tick, then the entities (not players). */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        takeDueTicks();
        for (Map.Entry<BlockPos, BlockEntity> entry : List.copyOf(blockEntities().entrySet())) {
            tickBlockEntity(entry.getValue());
        }
        for (Entity entity : super.getAllEntities()) {
            if (!(entity instanceof ServerPlayer) && !entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        if (blockEntity.isRemoved()) {
            return;
        }
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = getBlockState(pos);
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = state.getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) {
            ticker.tick(this, pos, state, blockEntity);
        }
    }
}
