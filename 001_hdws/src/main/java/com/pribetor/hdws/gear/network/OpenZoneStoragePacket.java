/*
 * Server-to-client message that opens the zone storage panel. It carries the zone position,
 * ZoneStorageConfig.R_COUNT radii, an edit flag, a mode, and tab, row and column counts for a
 * small grid and a big grid. On receipt, work runs only on the client dist. ClientZoneData stores
 * the values first, then ZonePanelRenderer is told the config synced, and only then is the panel
 * opened.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.zone.ClientZoneData;
import com.pribetor.hdws.client.zone.ZonePanelOpener;
import com.pribetor.hdws.client.zone.ZonePanelRenderer;
import com.pribetor.hdws.zone.ZoneStorageConfig;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Сервер -> клиент: открыть меню хранилища зоны. */
public class OpenZoneStoragePacket {
    private final BlockPos pos;
    private final double[] radii;
    private final boolean canEdit;
    private final int mode;
    private final int smallTabs, smallRows, smallCols;
    private final int bigTabs, bigRows, bigCols;

    /** Размеры большой сетки берутся по умолчанию. */
    public OpenZoneStoragePacket(BlockPos pos, double[] radii, boolean canEdit, int mode,
                                 int smallTabs, int smallRows, int smallCols) {
        // The big grid uses 13 tabs, 80 rows and 8 columns.
        this(pos, radii, canEdit, mode, smallTabs, smallRows, smallCols, 13, 80, 8);
    }

    public OpenZoneStoragePacket(BlockPos pos, double[] radii, boolean canEdit, int mode,
                                 int smallTabs, int smallRows, int smallCols,
                                 int bigTabs, int bigRows, int bigCols) {
        this.pos = pos;
        // Cloning keeps the caller's later changes to its array out of the packet.
        this.radii = radii.clone();
        this.canEdit = canEdit;
        this.mode = mode;
        this.smallTabs = smallTabs;
        this.smallRows = smallRows;
        this.smallCols = smallCols;
        this.bigTabs = bigTabs;
        this.bigRows = bigRows;
        this.bigCols = bigCols;
    }

    public OpenZoneStoragePacket(FriendlyByteBuf buf) {
        pos = buf.m_130135_();
        // Exactly R_COUNT doubles are read. encode writes only the first R_COUNT values, so radii
        // must hold at least that many.
        radii = new double[ZoneStorageConfig.R_COUNT];
        for (int i = 0; i < radii.length; i++) radii[i] = buf.readDouble();
        canEdit = buf.readBoolean();
        // The read order must match encode: position, radii, flag, mode, and then the six grid
        // sizes with small before big.
        mode = buf.m_130242_();
        smallTabs = buf.m_130242_();
        smallRows = buf.m_130242_();
        smallCols = buf.m_130242_();
        bigTabs = buf.m_130242_();
        bigRows = buf.m_130242_();
        bigCols = buf.m_130242_();
    }

    public static void encode(OpenZoneStoragePacket m, FriendlyByteBuf b) {
        b.m_130064_(m.pos);
        for (int i = 0; i < ZoneStorageConfig.R_COUNT; i++) b.writeDouble(m.radii[i]);
        b.writeBoolean(m.canEdit);
        b.m_130130_(m.mode);
        b.m_130130_(m.smallTabs); b.m_130130_(m.smallRows); b.m_130130_(m.smallCols);
        b.m_130130_(m.bigTabs); b.m_130130_(m.bigRows); b.m_130130_(m.bigCols);
    }

    public static OpenZoneStoragePacket decode(FriendlyByteBuf b) {
        return new OpenZoneStoragePacket(b);
    }

    public static void handle(OpenZoneStoragePacket m, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client-only panel classes from being touched outside the client
        // dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientZoneData.acceptOpen(m.pos, m.radii, m.canEdit, m.mode, m.smallTabs, m.smallRows, m.smallCols, m.bigTabs, m.bigRows, m.bigCols);
            ZonePanelRenderer.configSynced();
            ZonePanelOpener.openPanel();
        }));
        ctx.get().setPacketHandled(true);
    }
}
