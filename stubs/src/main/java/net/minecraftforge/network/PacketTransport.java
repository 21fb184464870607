// Stand-in for Forge's PacketTransport: the host's link that carries a channel's encoded messages to the other side.
package net.minecraftforge.network;

import net.minecraftforge.network.simple.SimpleChannel;

@FunctionalInterface
public interface PacketTransport {
    /** Deliver the bytes to the side(s) named by target; the receiver calls channel.receive(bytes, target.getDirection(), sender, mainThread). */
    void send(SimpleChannel channel, PacketDistributor.PacketTarget target, byte[] bytes);
}
