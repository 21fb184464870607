/*
 * Carries a grid of colors and heights for an area anchored at baseX/baseZ, with its height range
 * minY..maxY, to the client. encode writes the seven fields and decode reads them back in exactly
 * the same order, so a change to one must be mirrored in the other. handle defers the work to the
 * main thread and hands every field to ClientZoneData.acceptMap only on the client side.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.client.zone.ClientZoneData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: zone map height/color grid. */
public class ZoneMapDataPacket {

    private final int baseX;
    private final int baseZ;
    private final int size;
    private final int minY;
    private final int maxY;
    private final int[] colors;
    private final byte[] heights;

    /**
     * The arrays are stored as given, not copied, so the sender must not change them after
     * building the packet.
     */
    public ZoneMapDataPacket(int baseX, int baseZ, int size, int minY, int maxY,
                             int[] colors, byte[] heights) {
        this.baseX = baseX; this.baseZ = baseZ; this.size = size;
        this.minY = minY; this.maxY = maxY;
        this.colors = colors; this.heights = heights;
    }

    public static void encode(ZoneMapDataPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.baseX);
        buf.writeInt(msg.baseZ);
        buf.m_130130_(msg.size);
        buf.writeInt(msg.minY);
        buf.writeInt(msg.maxY);
        buf.m_130089_(msg.colors);
        buf.m_130087_(msg.heights);
    }

    /**
     * Reads the fields in the same order encode wrote them; any mismatch shifts every later field.
     */
    public static ZoneMapDataPacket decode(FriendlyByteBuf buf) {
        int baseX = buf.readInt();
        int baseZ = buf.readInt();
        int size = buf.m_130242_();
        int minY = buf.readInt();
        int maxY = buf.readInt();
        int[] colors = buf.m_130100_();
        byte[] heights = buf.m_130052_();
        return new ZoneMapDataPacket(baseX, baseZ, size, minY, maxY, colors, heights);
    }

    public static void handle(ZoneMapDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps the client-only ClientZoneData class from being loaded on a
        // dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientZoneData.acceptMap(msg.baseX, msg.baseZ, msg.size,
                        msg.minY, msg.maxY, msg.colors, msg.heights)));
        // Marked handled at once, even though the queued work may run later.
        ctx.get().setPacketHandled(true);
    }
}
