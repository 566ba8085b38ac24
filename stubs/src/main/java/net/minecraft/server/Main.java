// Stand-in for net.minecraft.server.Main: the dedicated server's start (the host's part, and no more).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.SimpleChannel;

/**
 * Usage: Main [worldDir] [configDir] [player[@opLevel] ...]; then reads lines from standard input:
 * "/command" runs as the console, "player /command" as that player, "tick N" advances N ticks, "stop" stops.
 */
public final class Main {
    /** The mod's @Mod class; Forge finds it by scanning, the stand-in is told its name. */
    private static final String MOD_CLASS = System.getProperty("standin.mod", "de.selrivik.better_revive.BetterRevive");
    private static Object mod;

    private Main() {
    }

    /** Constructs the mod once per JVM, the way Forge's loader does (its constructor runs the registrations). */
    public static synchronized void loadMod(Path configDir) throws ReflectiveOperationException {
        if (mod != null) {
            return;
        }
        FMLPaths.setConfigDir(configDir);
        Class<?> type = Class.forName(MOD_CLASS);
        String modId = type.getAnnotation(Mod.class).value();
        ModList.get().addLoaded(modId);
        mod = type.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modId));
    }

    /** Loads the mod, then starts a server with a flat stone overworld (floor at y = -1 around the spawn), an empty nether and end. */
    public static MinecraftServer startServer(Path worldDir, Path configDir, boolean hardcore) throws ReflectiveOperationException {
        return startServer(worldDir, configDir, hardcore, true);
    }

    /** As above; dedicated false gives the integrated server of a client's world. */
    public static MinecraftServer startServer(Path worldDir, Path configDir, boolean hardcore, boolean dedicated)
            throws ReflectiveOperationException {
        loadMod(configDir);
        // The server and its levels are built in-process from the built-in registries with a fixed
        // stone floor, whereas the real Main reads the world's saved settings and data packs from
        // the world folder and lets a chunk generator make the terrain.
        MinecraftServer server = new MinecraftServer(worldDir, new RegistryAccess.ImmutableRegistryAccess(BuiltInRegistries.all()), dedicated);
        PrimaryLevelData levelData = new PrimaryLevelData(hardcore, new GameRules());
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, levelData, worldDir);
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                overworld.setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        server.addLevel(Level.OVERWORLD, overworld);
        server.addLevel(Level.NETHER, new ServerLevel(server, Level.NETHER, levelData, worldDir));
        server.addLevel(Level.END, new ServerLevel(server, Level.END, levelData, worldDir));
        server.start();
        return server;
    }

    /** A player joins at the world spawn; opLevel above 0 makes them an operator of that level. */
    public static ServerPlayer join(MinecraftServer server, String name, int opLevel) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        // New players start at this fixed point on the stone floor, whereas the real server places
        // them from the level's spawn data.
        player.setPos(0.5, 0.0, 0.5);
        if (opLevel > 0) {
            server.getPlayerList().op(id, PermissionLevel.byId(opLevel));
        }
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * Arguments are read by position, whereas the real Main parses named options.
     */
    public static void main(String[] args) throws Exception {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        Path config = Path.of(args.length > 1 ? args[1] : "run/config");
        MinecraftServer server = startServer(world, config, false);
        System.out.println("[host] server started, world " + world.toAbsolutePath());
        for (int i = 2; i < args.length; i++) {
            String[] parts = args[i].split("@");
            join(server, parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            System.out.println("[host] " + parts[0] + " joined");
        }
        server.tick();
        printMessages(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each input line is read and run on this thread, followed by one tick, whereas the real
        // dedicated server ticks on its own server thread at twenty ticks a second and reads the
        // console on a separate thread.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("stop")) {
                break;
            } else if (line.startsWith("tick")) {
                int ticks = line.length() > 4 ? Integer.parseInt(line.substring(4).trim()) : 1;
                for (int i = 0; i < ticks; i++) {
                    server.tick();
                }
            } else if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            } else {
                int space = line.indexOf(' ');
                ServerPlayer player = space < 0 ? null : server.getPlayerList().getPlayerByName(line.substring(0, space));
                if (player == null) {
                    System.out.println("[host] unknown player or input: " + line);
                } else {
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.substring(space + 1).trim());
                }
            }
            server.tick();
            printMessages(server);
        }
        server.stop();
        printMessages(server);
        System.out.println("[host] server stopped");
    }

    private static int consoleSeen;
    private static final Map<UUID, int[]> SEEN = new HashMap<>();

    /** Prints what the console and each player were sent since the last call (of the action bar, the latest; packets cut at 200 characters). */
    private static void printMessages(MinecraftServer server) {
        List<Component> console = server.getConsoleMessages();
        for (; consoleSeen < console.size(); consoleSeen++) {
            System.out.println("[console] " + console.get(consoleSeen).getString());
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            int[] seen = SEEN.computeIfAbsent(player.getUUID(), id -> new int[3]);
            String name = player.getName().getString();
            List<Component> chat = List.copyOf(player.getSystemMessages());
            for (; seen[0] < chat.size(); seen[0]++) {
                System.out.println("[" + name + "] " + chat.get(seen[0]).getString());
            }
            List<Component> overlay = List.copyOf(player.getOverlayMessages());
            if (seen[1] < overlay.size()) {
                seen[1] = overlay.size();
                System.out.println("[" + name + " action bar] " + overlay.get(seen[1] - 1).getString());
            }
            List<Object> packets = SimpleChannel.sentTo(player.getUUID());
            for (; seen[2] < packets.size(); seen[2]++) {
                String text = String.valueOf(packets.get(seen[2]));
                System.out.println("[" + name + " packet] " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
            }
        }
    }
}
