// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage: only what the mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved data of one level, read from and written to {dataFolder}/<namespace>/<path>.dat
 * (gzipped NBT {data: ..., DataVersion: ...}).
 */
public class DimensionDataStorage {
    public static final int DATA_VERSION = 4671;

    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public Path getDataFile(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) {
            return existing;
        }
        T created = type.constructor().get();
        set(type, created);
        return created;
    }

    /** The data of the type: cached, or read from its file; null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData cached = cache.get(type);
        if (cached != null) {
            return (T) cached;
        }
        // A missing file is not remembered here, unlike in the game, so each call for absent data
        // checks the file again.
        T loaded = read(type);
        if (loaded != null) {
            cache.put(type, loaded);
        }
        return loaded;
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = getDataFile(type);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file);
            Tag data = root.get("data");
            if (data == null) {
                data = new CompoundTag();
            }
            // DataVersion is not read and no data fixers run here, whereas the game upgrades older
            // data before decoding it.
            return type.codec().parse(NbtOps.INSTANCE, data).getOrThrow(
                    error -> new IllegalStateException("Could not read saved data " + file + ": " + error));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    /** Writes every dirty data to its file and marks it clean. */
    @SuppressWarnings("unchecked")
    public synchronized void saveAndJoin() {
        // Files are written one by one on the calling thread here, whereas the game writes them on
        // background I/O and this method waits for that.
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            SavedDataType<SavedData> type = (SavedDataType<SavedData>) entry.getKey();
            Tag encoded = type.codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow(
                    error -> new IllegalStateException("Could not write saved data " + type.id() + ": " + error));
            CompoundTag root = new CompoundTag();
            root.put("data", encoded);
            root.putInt("DataVersion", DATA_VERSION);
            try {
                NbtIo.writeCompressed(root, getDataFile(type));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save data " + type.id(), e);
            }
            data.setDirty(false);
        }
    }
}
