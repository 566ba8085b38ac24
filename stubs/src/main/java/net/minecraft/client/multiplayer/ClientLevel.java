// Stand-in for net.minecraft.client.multiplayer.ClientLevel: only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's copy of a level (blocks and entities are kept by Level). */
public class ClientLevel extends Level {
    public static class ClientLevelData {
        private final boolean hardcore;

        public ClientLevelData(boolean hardcore) {
            this.hardcore = hardcore;
        }

        public boolean isHardcore() {
            return hardcore;
        }
    }

    private final ClientLevelData levelData;

    public ClientLevel(ResourceKey<Level> dimension, ClientLevelData levelData) {
        super(dimension, true, -64, 384);
        this.levelData = levelData;
    }

    public ClientLevelData getLevelData() {
        return levelData;
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }
}
