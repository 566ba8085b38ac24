// Stand-in for net.minecraftforge.network.SimpleChannel: only what the mod calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Each message class gets the next index. send() writes the index and the payload with its
 * StreamCodec into a byte buffer, then decodes those bytes for the receiving side: server to
 * client reaches the client consumer when a local client is connected (otherwise the decoded
 * payload is kept in the player's outbox); client to server reaches the server consumer on the
 * server thread with the local player as sender.
 */
public class SimpleChannel {
    private record Message<MSG>(int index, Class<MSG> type, NetworkDirection direction,
            StreamCodec<? super RegistryFriendlyByteBuf, MSG> codec,
            BiConsumer<MSG, CustomPayloadEvent.Context> consumer) {
    }

    private static volatile MinecraftServer connectedServer;
    private static volatile UUID localPlayer;
    private static final Map<UUID, List<Object>> OUTBOX = new HashMap<>();

    private final Identifier name;
    private final List<Message<?>> messages = new ArrayList<>();
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private boolean built;

    SimpleChannel(Identifier name, int protocolVersion) {
        this.name = name;
    }

    public Identifier getName() { return name; }

    /** The host joins the local client (its one player) to a server; null, null disconnects. */
    public static void connectLocalClient(MinecraftServer server, UUID playerId) {
        connectedServer = server;
        localPlayer = playerId;
    }

    public <MSG> MessageBuilder<MSG> messageBuilder(Class<MSG> type, NetworkDirection direction) {
        return new MessageBuilder<>(type, direction);
    }

    public void build() { built = true; }

    /** Payloads (of every channel) sent to a player whose client is not connected here, oldest first. */
    public static List<Object> sentTo(UUID playerId) {
        synchronized (OUTBOX) {
            return List.copyOf(OUTBOX.getOrDefault(playerId, List.of()));
        }
    }

    /**
     * Unlike Forge, which sends the bytes over a network connection, this stub encodes and then
     * decodes them in the same process, and it keeps a client-bound packet for a player with no
     * local client in OUTBOX.
     */
    public void send(Object payload, PacketDistributor.PacketTarget target) {
        Message<?> message = byClass.get(payload.getClass());
        if (message == null) {
            throw new IllegalArgumentException("Message " + payload.getClass().getName() + " is not registered on " + name);
        }
        if (message.direction() != target.direction()) {
            throw new IllegalStateException("Message " + payload.getClass().getName() + " is registered for "
                    + message.direction() + " but sent " + target.direction());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeVarInt(message.index());
        encode(message, buf, payload);
        byte[] bytes = buf.toByteArray();
        if (target.direction() == NetworkDirection.PLAY_TO_CLIENT) {
            ServerPlayer player = (ServerPlayer) target.argument();
            UUID playerId = player.getUUID();
            if (playerId.equals(localPlayer)) {
                // The client consumer runs at once on the sending thread with a null sender,
                // whereas Forge handles client-bound messages on the client's own main thread.
                receive(bytes, null, Runnable::run);
            } else {
                Object decoded = decode(bytes).payload();
                synchronized (OUTBOX) {
                    OUTBOX.computeIfAbsent(playerId, id -> new ArrayList<>()).add(decoded);
                }
            }
            return;
        }
        MinecraftServer server = connectedServer;
        UUID playerId = localPlayer;
        if (server == null || playerId == null) {
            return; // no connection: the packet is lost, as with a closed connection
        }
        server.execute(() -> {
            ServerPlayer sender = server.getPlayerList().getPlayer(playerId);
            if (sender != null) {
                receive(bytes, sender, Runnable::run);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <MSG> void encode(Message<MSG> message, RegistryFriendlyByteBuf buf, Object payload) {
        message.codec().encode(buf, (MSG) payload);
    }

    private record Decoded<MSG>(Message<MSG> message, MSG payload) {
    }

    private Decoded<?> decode(byte[] bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
        int index = buf.readVarInt();
        if (index < 0 || index >= messages.size()) {
            throw new IllegalStateException("Unknown message index " + index + " on " + name);
        }
        Decoded<?> decoded = decodeWith(messages.get(index), buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Message " + decoded.message().type().getName() + " left "
                    + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }

    private static <MSG> Decoded<MSG> decodeWith(Message<MSG> message, RegistryFriendlyByteBuf buf) {
        return new Decoded<>(message, message.codec().decode(buf));
    }

    private void receive(byte[] bytes, ServerPlayer sender, java.util.concurrent.Executor mainThread) {
        dispatch(decode(bytes), sender, mainThread);
    }

    private static <MSG> void dispatch(Decoded<MSG> decoded, ServerPlayer sender, java.util.concurrent.Executor mainThread) {
        Message<MSG> message = decoded.message();
        CustomPayloadEvent.Context context = new CustomPayloadEvent.Context(sender, message.direction(), mainThread);
        message.consumer().accept(decoded.payload(), context);
        context.setPacketHandled(true);
    }

    public final class MessageBuilder<MSG> {
        private final Class<MSG> type;
        private final NetworkDirection direction;
        private StreamCodec<? super RegistryFriendlyByteBuf, MSG> codec;
        private BiConsumer<MSG, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<MSG> type, NetworkDirection direction) {
            this.type = type;
            this.direction = direction;
        }

        public MessageBuilder<MSG> codec(StreamCodec<? super RegistryFriendlyByteBuf, MSG> codec) {
            this.codec = codec;
            return this;
        }

        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public SimpleChannel add() {
            if (codec == null || consumer == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs a codec and a consumer");
            }
            if (byClass.containsKey(type)) {
                throw new IllegalStateException("Message " + type.getName() + " is already registered on " + name);
            }
            Message<MSG> message = new Message<>(messages.size(), type, direction, codec, consumer);
            messages.add(message);
            byClass.put(type, message);
            return SimpleChannel.this;
        }
    }
}
