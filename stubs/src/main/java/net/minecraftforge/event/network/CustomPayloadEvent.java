// Stand-in for net.minecraftforge.event.network.CustomPayloadEvent: only what the mod calls.
package net.minecraftforge.event.network;

import java.util.concurrent.Executor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;

public class CustomPayloadEvent {
    /** What a message consumer learns about the packet it handles. */
    public static class Context {
        private final ServerPlayer sender;
        private final Executor mainThread;
        private boolean packetHandled;

        public Context(ServerPlayer sender, NetworkDirection direction, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        /** The player who sent a client-to-server packet; null for packets the client receives. */
        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the receiving side's main thread. */
        public void enqueueWork(Runnable work) { mainThread.execute(work); }

        public void setPacketHandled(boolean handled) { this.packetHandled = handled; }
    }
}
