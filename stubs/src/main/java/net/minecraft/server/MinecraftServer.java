// Stand-in for net.minecraft.server.MinecraftServer: only what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * The server: its levels, players, commands, a tick counter and a task queue that tick() drains.
 * The thread that creates it is the server thread.
 */
public class MinecraftServer {
    private static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final Path worldPath;
    private final RegistryAccess registryAccess;
    private final boolean dedicated;
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldPath, RegistryAccess registryAccess, boolean dedicated) {
        this.worldPath = worldPath;
        this.registryAccess = registryAccess;
        this.dedicated = dedicated;
    }

    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) { levels.put(dimension, level); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Set<ResourceKey<Level>> levelKeys() { return Collections.unmodifiableSet(levels.keySet()); }
    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }
    public ServerLevel overworld() { return levels.get(OVERWORLD); }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public boolean isDedicatedServer() { return dedicated; }
    public boolean isRunning() { return running; }
    public int getTickCount() { return tickCount; }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues the task for the server thread; tick() runs it. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the tasks queued so far (tasks they queue wait for the next call). */
    public void runAllTasks() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    /** Lets the mods register their commands, then posts the start events. */
    public void start() {
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        ServerAboutToStartEvent.BUS.post(new ServerAboutToStartEvent(this));
        running = true;
        ServerStartedEvent.BUS.post(new ServerStartedEvent(this));
    }

    /** One game tick: queued tasks, the counter, the levels, the players, then the end-of-tick event. */
    public void tick() {
        runAllTasks();
        tickCount++;
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick(() -> true);
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tick();
        }
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(this));
    }

    /** Posts the stopping event, logs every player out, then saves the levels. */
    public void stop() {
        if (!running) {
            return;
        }
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        running = false;
    }

    /** The console's command source: every permission. */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.console(this);
    }

    /** A message to the server console; kept in order. */
    public synchronized void sendSystemMessage(Component message) { consoleMessages.add(message); }

    public synchronized List<Component> getConsoleMessages() { return List.copyOf(consoleMessages); }
}
