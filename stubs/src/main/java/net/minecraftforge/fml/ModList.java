// Stand-in for net.minecraftforge.fml.ModList: only what the mod calls.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ids of the loaded mods; the loader adds each mod it constructs. The other installed mods (the
 * mods folder) are named by the system property standin.mods, e.g. -Dstandin.mods=curios,accessories.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("forge");
        for (String modId : System.getProperty("standin.mods", "").split(",")) {
            if (!modId.isBlank()) {
                loaded.add(modId.trim());
            }
        }
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** The loader's part: a mod it constructed counts as loaded. */
    public void addLoaded(String modId) { loaded.add(modId); }
}
