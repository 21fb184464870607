// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection to the server.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection m_104910_() {
        return connection;
    }

    /** The enabled feature flags (only the vanilla set exists here). */
    public Set<String> m_247016_() {
        return Set.of("minecraft:vanilla");
    }
}
