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
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;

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
    private final Path blocksFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, PrimaryLevelData levelData, Path worldFolder) {
        // Every dimension gets y = -64 up through 384 blocks, whereas the real build range comes
        // from the dimension type, so the vanilla nether and end span y 0 to 255.
        super(dimension, false, -64, 384);
        this.server = server;
        this.levelData = levelData;
        // Vanilla stores the nether in DIM-1 and the end in DIM1 and uses
        // dimensions/<namespace>/<path> only for other dimensions; this stub puts the nether and
        // end there as well.
        Path folder = dimension.equals(OVERWORLD) ? worldFolder
                : worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        this.blocksFile = folder.resolve("blocks.dat");
        loadBlocks();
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
        // Each call returns a new LevelChunk object, whereas the real chunk cache returns the one
        // loaded chunk object.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** Loads the chunk holding the position. */
    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Forces (or releases) the chunk; true when that changed its forced state. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        // Forced chunks are kept only in memory and are lost on restart, whereas the real server
        // keeps them in the level's saved data.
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
        // The list is rebuilt from the server's player list on each call, whereas the real
        // ServerLevel keeps its own list of players.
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

    /** A TNT or creeper blast centred at the point (see ServerExplosion). */
    public void explode(Entity source, double x, double y, double z, float radius) {
        new ServerExplosion(this, source, new Vec3(x, y, z), radius).explode();
    }

    /** Particles are not shown by the stand-in; returns how many players would see them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // The real method counts only players close enough to receive the particles, whereas this
        // counts every player in the level.
        return players().size();
    }

    // ---- saving (the stand-in's chunk storage: one file of block states and block-entity data) ----

    /** Writes the level's saved data, then its blocks with their block entities' data. */
    public void save() {
        dataStorage.saveAndJoin();
        net.minecraft.nbt.ListTag blocks = new net.minecraft.nbt.ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : blockStates().entrySet()) {
            BlockState state = entry.getValue();
            if (state.getBlock().getKey() == null) {
                continue; // a block made outside the registries cannot be read back
            }
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.putLong("pos", entry.getKey().asLong());
            tag.putString("id", state.getBlock().getKey().identifier().toString());
            net.minecraft.nbt.CompoundTag properties = new net.minecraft.nbt.CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), valueName(property, value)));
            tag.put("properties", properties);
            BlockEntity blockEntity = getBlockEntity(entry.getKey());
            if (blockEntity != null) {
                tag.put("block_entity", blockEntity.saveCustomOnly());
            }
            blocks.add(tag);
        }
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.put("blocks", blocks);
        try {
            net.minecraft.nbt.NbtIo.writeCompressed(root, blocksFile);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Could not save " + blocksFile, e);
        }
    }

    /** Reads back what save() wrote; the chunks count as unloaded afterwards. */
    private void loadBlocks() {
        if (!java.nio.file.Files.exists(blocksFile)) {
            return;
        }
        net.minecraft.nbt.CompoundTag root;
        try {
            root = net.minecraft.nbt.NbtIo.readCompressed(blocksFile);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Could not read " + blocksFile, e);
        }
        for (net.minecraft.nbt.Tag element : root.getListOrEmpty("blocks")) {
            net.minecraft.nbt.CompoundTag tag = (net.minecraft.nbt.CompoundTag) element;
            net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                    .getValue(net.minecraft.resources.Identifier.parse(tag.getStringOr("id", "minecraft:air")));
            if (block == null) {
                continue;
            }
            BlockState state = block.defaultBlockState();
            net.minecraft.nbt.CompoundTag properties = tag.getCompoundOrEmpty("properties");
            for (String name : properties.keySet()) {
                net.minecraft.world.level.block.state.properties.Property<?> property = block.getStateDefinition().getProperty(name);
                if (property != null) {
                    state = withValue(state, property, properties.getStringOr(name, ""));
                }
            }
            BlockPos pos = BlockPos.of(tag.getLongOr("pos", 0L));
            setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity != null) {
                tag.getCompound("block_entity").ifPresent(blockEntity::loadCustomOnly);
            }
        }
        loadedChunks.clear();
    }

    private static <T extends Comparable<T>> String valueName(net.minecraft.world.level.block.state.properties.Property<T> property, Comparable<?> value) {
        return property.getName(property.getValueClass().cast(value));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, net.minecraft.world.level.block.state.properties.Property<T> property, String text) {
        return property.getValue(text).map(value -> state.setValue(property, value)).orElse(state);
    }

    // ---- ticking ----

    /** One game tick: due scheduled ticks are dropped, block entities with a ticker tick, then the entities (not players). */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        takeDueTicks();
        for (Map.Entry<BlockPos, BlockEntity> entry : List.copyOf(blockEntities().entrySet())) {
            tickBlockEntity(entry.getValue());
        }
        // Entities and block entities tick whatever chunk they are in, whereas the real server
        // ticks them only in chunks that are loaded for ticking.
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
