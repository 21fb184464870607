// Stand-in for Forge's SimpleChannel: indexed messages encoded to FriendlyByteBuf bytes, carried by the host's PacketTransport, decoded and handled on the other side.
package net.minecraftforge.network.simple;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.PacketTransport;

public class SimpleChannel {
    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final String protocolVersion;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public synchronized int messageCount() {
        return byId.size();
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    public synchronized <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                                 BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (byId.containsKey(index)) throw new IllegalArgumentException("Message index " + index + " used twice on " + name);
        if (byType.containsKey(type)) throw new IllegalArgumentException(type.getName() + " registered twice on " + name);
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byId.put(index, message);
        byType.put(type, message);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        PacketTransport transport = NetworkRegistry.getTransport();
        // No transport set means the message is dropped silently, where Forge sends it over the
        // connection.
        if (transport == null) return;
        byte[] bytes = encode(message, target.getDirection());
        if (bytes != null) transport.send(this, target, bytes);
    }

    public <M> void sendToServer(M message) {
        send(PacketDistributor.SERVER.noArg(), message);
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        send(new PacketDistributor.PacketTarget(connection, direction), message);
    }

    /** The message's id (4 bytes) then its encoded body; null when it may not travel in this direction. */
    @SuppressWarnings("unchecked")
    public <M> byte[] encode(M message, NetworkDirection direction) {
        Message<M> m = (Message<M>) lookup(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (m.direction().isPresent() && m.direction().get() != direction) return null;
        FriendlyByteBuf buf = new FriendlyByteBuf();
        m.encoder().accept(message, buf);
        byte[] body = buf.toByteArray();
        // The id goes out as a 4-byte int before the body, where Forge writes the index as one
        // byte.
        return ByteBuffer.allocate(4 + body.length).putInt(m.id()).put(body).array();
    }

    /**
     * Called by the host on the receiving side: decodes the message and runs its handler.
     * sender is the sending ServerPlayer for PLAY_TO_SERVER (null otherwise); mainThread runs enqueueWork (null: at once).
     * Returns false when the message was dropped (unknown id or wrong direction).
     */
    public boolean receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender, Executor mainThread) {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        Message<?> m;
        synchronized (this) {
            m = byId.get(in.getInt());
        }
        if (m == null || m.direction().isPresent() && m.direction().get() != direction) return false;
        byte[] body = new byte[in.remaining()];
        in.get(body);
        handle(m, new FriendlyByteBuf(body), new NetworkEvent.Context(direction, sender, mainThread));
        return true;
    }

    private static <M> void handle(Message<M> m, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M message = m.decoder().apply(buf);
        m.handler().accept(message, () -> context);
    }

    private synchronized Message<?> lookup(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Message<?> m = byType.get(c);
            if (m != null) return m;
        }
        return null;
    }
}
