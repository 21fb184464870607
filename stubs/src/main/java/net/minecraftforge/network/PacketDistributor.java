// Stand-in for Forge's PacketDistributor: names who a message goes to (one player, or the server).
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER", NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>("SERVER", NetworkDirection.PLAY_TO_SERVER);

    private final String name;
    private final NetworkDirection direction;

    private PacketDistributor(String name, NetworkDirection direction) {
        this.name = name;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(input.get(), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(null, direction);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Where one message goes: the ServerPlayer as argument for PLAYER, none for SERVER, or a
     * net.minecraft.network.Connection (SimpleChannel.sendTo).
     */
    public static final class PacketTarget {
        private final Object argument;
        private final NetworkDirection direction;

        public PacketTarget(Object argument, NetworkDirection direction) {
            this.argument = argument;
            this.direction = direction;
        }

        public Object getArgument() {
            return argument;
        }

        public NetworkDirection getDirection() {
            return direction;
        }
    }
}
