// Stand-in for Minecraft's Packet: a game message handled by a listener of type T on the receiving side.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
