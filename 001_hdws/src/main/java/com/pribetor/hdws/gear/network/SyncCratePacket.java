/*
 * Pushes a loot crate's state from server to client: its position, grid size, a phase byte, a
 * closed flag, and one entry per placed stack with cell, size, rotation and a searching flag. On
 * the client, ClientHandler either clears ClientCrateData when closed is set, possibly closing the
 * crate screen, or copies the entries into ClientCrateData.accept. When accept returns true and no
 * screen is showing, it opens a GearScreen.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.crate.ClientCrateData;
import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncCratePacket {
    /**
     * Mutable per-stack record shared by encode and decode. rot travels as one byte and stack
     * through LargeStackCodec.
     */
    public static class EntryData {
        public ItemStack stack = ItemStack.f_41583_;
        public int x, y, w, h, rot;
        public boolean searching;
    }

    private final BlockPos pos;
    private final int width, height;
    private final byte phase;
    private final boolean closed;
    private final List<EntryData> entries;

    public SyncCratePacket(BlockPos pos, int width, int height, byte phase, boolean closed, List<EntryData> entries) {
        this.pos = pos;
        this.width = width;
        this.height = height;
        this.phase = phase;
        this.closed = closed;
        this.entries = entries;
    }

    public static void encode(SyncCratePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.width);
        buf.m_130130_(msg.height);
        buf.writeByte(msg.phase);
        buf.writeBoolean(msg.closed);
        // The entry count precedes the entries so decode knows how many to read. Each entry's
        // fields must stay in this order on both sides.
        buf.m_130130_(msg.entries.size());
        for (EntryData d : msg.entries) {
            buf.m_130130_(d.x);
            buf.m_130130_(d.y);
            buf.m_130130_(d.w);
            buf.m_130130_(d.h);
            buf.writeByte(d.rot);
            buf.writeBoolean(d.searching);
            LargeStackCodec.write(buf, d.stack);
        }
    }

    public static SyncCratePacket decode(FriendlyByteBuf buf) {
        BlockPos p = buf.m_130135_();
        int w = buf.m_130242_();
        int h = buf.m_130242_();
        byte ph = buf.readByte();
        boolean closed = buf.readBoolean();
        int n = buf.m_130242_();

        // The list starts empty and is filled afterwards through msg.entries. This works because
        // the constructor stores the given list itself rather than a copy.
        SyncCratePacket msg = new SyncCratePacket(p, w, h, ph, closed, new ArrayList<>());
        for (int i = 0; i < n; i++) {
            EntryData d = new EntryData();
            d.x = buf.m_130242_();
            d.y = buf.m_130242_();
            d.w = buf.m_130242_();
            d.h = buf.m_130242_();
            d.rot = buf.readByte();
            d.searching = buf.readBoolean();
            d.stack = LargeStackCodec.read(buf);
            msg.entries.add(d);
        }
        return msg;
    }

    public static void handle(SyncCratePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // DistExecutor runs ClientHandler only on the CLIENT distribution, inside the queued work.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.handle(msg)));
        context.setPacketHandled(true);
    }

    private static final class ClientHandler {
        private static void handle(SyncCratePacket msg) {
            Minecraft mc = Minecraft.m_91087_();

            if (msg.closed) {
                if (mc.f_91080_ instanceof GearScreen gs) {
                    // In crate settings mode the closed signal is ignored entirely, leaving
                    // ClientCrateData as it is.
                    if (gs.isCrateSettingsMode()) return;

                    // In loot crate mode the data is cleared and null is passed to m_91152_. Any
                    // other screen, or none, only gets the data cleared.
                    if (gs.isLootCrateMode()) {
                        ClientCrateData.clear();
                        mc.m_91152_(null);
                        return;
                    }
                }

                ClientCrateData.clear();
                return;
            }

            List<ClientCrateData.Entry> entries = new ArrayList<>();
            for (EntryData d : msg.entries) {
                ClientCrateData.Entry e = new ClientCrateData.Entry();
                e.stack = d.stack;
                e.x = d.x;
                e.y = d.y;
                e.w = d.w;
                e.h = d.h;
                e.rot = d.rot;
                e.searching = d.searching;
                entries.add(e);
            }

            boolean open = ClientCrateData.accept(msg.pos, msg.width, msg.height, msg.phase, entries);
            // A new GearScreen is opened only when accept returns true and mc.f_91080_ is null, so
            // an already open screen is never replaced.
            if (open && mc.f_91080_ == null) {
                mc.m_91152_(new GearScreen());
            }
        }
    }
}
