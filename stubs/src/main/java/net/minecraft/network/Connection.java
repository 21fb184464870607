// Stand-in for Minecraft's Connection: one side's end of the network link; the host plugs in where sent messages go.
package net.minecraft.network;

import java.util.function.Consumer;

public class Connection {
    private volatile Consumer<Object> receiver;

    public Connection() {}

    public Connection(Consumer<Object> receiver) { this.receiver = receiver; }

    /** Sets where messages sent on this connection are delivered (the other side's handler). */
    public void setReceiver(Consumer<Object> receiver) { this.receiver = receiver; }

    public boolean m_129536_() { return receiver != null; }

    /** Hands a message (a packet or an encoded channel message) to the other side; dropped while unplugged. */
    public void send(Object message) {
        Consumer<Object> r = receiver;
        if (r != null) r.accept(message);
    }
}
