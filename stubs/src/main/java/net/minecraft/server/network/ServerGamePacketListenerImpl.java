// Stand-in for Minecraft's ServerGamePacketListenerImpl: a server player's network end (f_9742_ = its Connection).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;

    /** Joins {@code player} to {@code connection}; the player's {@code f_8906_} is set to this listener. */
    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        player.f_8906_ = this;
    }
}
