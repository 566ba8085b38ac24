// Stand-in for net.minecraftforge.network.PacketDistributor: only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/** Says where a packet goes: PLAYER sends to one player's client, SERVER from the client to its server. */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public NetworkDirection direction() { return direction; }

    public PacketTarget with(T argument) { return new PacketTarget(this, argument); }

    public PacketTarget noArg() { return new PacketTarget(this, null); }

    public record PacketTarget(PacketDistributor<?> distributor, Object argument) {
        public NetworkDirection direction() { return distributor.direction(); }
    }
}
