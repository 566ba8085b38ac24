// Stand-in for net.minecraftforge.fml.loading.FMLPaths: only what the mod calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of(System.getProperty("standin.gamedir", "run")).toAbsolutePath().normalize();
    private static Path configDir;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The game folder, or for CONFIGDIR the config folder (created on first use). */
    public Path get() {
        if (this == GAMEDIR) {
            return gameDir;
        }
        Path dir = configDir != null ? configDir : gameDir.resolve(relative);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public static void setConfigDir(Path dir) { configDir = dir.toAbsolutePath().normalize(); }
}
