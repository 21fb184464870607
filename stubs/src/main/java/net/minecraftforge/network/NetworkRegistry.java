// Stand-in for Forge's NetworkRegistry: creates channels and holds the transport the host plugs in (none: sends do nothing).
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static volatile PacketTransport transport;

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name, networkProtocolVersion.get());
    }

    public static void setTransport(PacketTransport value) {
        transport = value;
    }

    public static PacketTransport getTransport() {
        return transport;
    }
}
