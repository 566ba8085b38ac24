// Stand-in for net.minecraft.world.level.storage.LevelResource: only what the mod calls.
package net.minecraft.world.level.storage;

// A place inside the world folder.
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATA = new LevelResource("data");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
