// Stand-in for net.minecraftforge.event.server.ServerStartedEvent: only what the mod calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public static final EventBus<ServerStartedEvent> BUS = EventBus.create(ServerStartedEvent.class);

    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
