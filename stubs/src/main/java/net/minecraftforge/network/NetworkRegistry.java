// Stand-in for Forge's NetworkRegistry: creates channels and holds the transport the host plugs in (none: sends do nothing).
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static volatile PacketTransport transport;
    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get());
        CHANNELS.add(channel);
        return channel;
    }

    public static void setTransport(PacketTransport value) {
        transport = value;
    }

    /** The channels created so far (for the host's log). */
    public static List<SimpleChannel> getChannels() {
        return List.copyOf(CHANNELS);
    }

    public static PacketTransport getTransport() {
        return transport;
    }
}
