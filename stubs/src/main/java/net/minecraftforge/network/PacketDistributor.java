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
        return new PacketTarget(this, input.get(), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null, direction);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Where one message goes: distributor PLAYER with the ServerPlayer as argument, SERVER with none,
     * or no distributor with a net.minecraft.network.Connection argument (SimpleChannel.sendTo).
     */
    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object argument;
        private final NetworkDirection direction;

        public PacketTarget(PacketDistributor<?> distributor, Object argument, NetworkDirection direction) {
            this.distributor = distributor;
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
