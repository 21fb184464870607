// Stand-in for Minecraft's Connection: one side's end of the network link; the host plugs in where sent messages go.
package net.minecraft.network;

import java.util.function.Consumer;

public class Connection {
    private volatile Consumer<Object> receiver;

    public Connection(Consumer<Object> receiver) { this.receiver = receiver; }

    public boolean m_129536_() { return receiver != null; }
}
