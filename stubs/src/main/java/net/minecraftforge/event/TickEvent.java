// Stand-in for net.minecraftforge.event.TickEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public interface TickEvent {
    interface ServerTickEvent extends TickEvent {
        MinecraftServer server();

        /** Posted at the end of every server tick. */
        record Post(MinecraftServer server) implements ServerTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    interface ClientTickEvent extends TickEvent {
        /** Posted at the end of every client tick. */
        record Post() implements ClientTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
