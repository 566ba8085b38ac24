// Stand-in for net.minecraft.server.level.ServerChunkCache: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

// The chunks of a server level: which are loaded, and loading them.
public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.isChunkLoaded(chunkX, chunkZ);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        if (!load && !hasChunk(chunkX, chunkZ)) {
            return null;
        }
        return level.getChunk(chunkX, chunkZ);
    }

}
