// Stand-in for net.minecraftforge.event.server.ServerLifecycleEvent: only what the mod calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.event.MutableEvent;

public abstract class ServerLifecycleEvent extends MutableEvent {
    private final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
}
