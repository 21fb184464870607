// Stand-in for Minecraft's Connection: one side's end of the network link (messages go through the host's channel transport, not through it).
package net.minecraft.network;

public class Connection {
    /** A connection exists here only while its side is connected. */
    public boolean m_129536_() { return true; }
}
