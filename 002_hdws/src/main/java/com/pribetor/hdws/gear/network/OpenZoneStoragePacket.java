/*
 * Sent from server to client to open the zone storage panel. The message holds a block position,
 * three doubles rx, ry and rz, an edit flag, a mode, and the small tab and row counts. encode
 * writes them in that order and decode reads them back in the same order into the constructor. On
 * receipt, handle queues work that runs only on the client dist.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.zone.ClientZoneData;
import com.pribetor.hdws.client.zone.ZonePanelOpener;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: открыть панель хранилища зоны.
 */
public class OpenZoneStoragePacket {

    private final BlockPos pos;
    private final double rx, ry, rz;
    private final boolean canEdit;
    private final int mode;
    private final int smallTabs;
    private final int smallRows;

    public OpenZoneStoragePacket(BlockPos pos, double rx, double ry, double rz,
                                  boolean canEdit, int mode,
                                  int smallTabs, int smallRows) {
        this.pos = pos;
        this.rx = rx; this.ry = ry; this.rz = rz;
        this.canEdit = canEdit;
        this.mode = mode;
        this.smallTabs = smallTabs;
        this.smallRows = smallRows;
    }

    public static void encode(OpenZoneStoragePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeDouble(msg.rx); buf.writeDouble(msg.ry); buf.writeDouble(msg.rz);
        buf.writeBoolean(msg.canEdit);
        buf.m_130130_(msg.mode);
        buf.m_130130_(msg.smallTabs);
        buf.m_130130_(msg.smallRows);
    }

    public static OpenZoneStoragePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        double rx = buf.readDouble();
        double ry = buf.readDouble();
        double rz = buf.readDouble();
        boolean canEdit = buf.readBoolean();
        int mode = buf.m_130242_();
        int tabs = buf.m_130242_();
        int rows = buf.m_130242_();
        return new OpenZoneStoragePacket(pos, rx, ry, rz, canEdit, mode, tabs, rows);
    }

    /**
     * DistExecutor.unsafeRunWhenOn keeps the client-only classes from being called outside the
     * client. The double lambda is the supplier-of-runnable form that method takes.
     * ClientZoneData.acceptOpen receives every field before ZonePanelOpener.openPanel is called,
     * so the stored zone data is current when the panel opens.
     */
    public static void handle(OpenZoneStoragePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientZoneData.acceptOpen(
                    msg.pos, msg.rx, msg.ry, msg.rz, msg.canEdit,
                    msg.mode, msg.smallTabs, msg.smallRows);
            ZonePanelOpener.openPanel();
        }));
        ctx.get().setPacketHandled(true);
    }
}
