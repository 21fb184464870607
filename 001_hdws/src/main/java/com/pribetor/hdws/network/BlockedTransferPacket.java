/*
 * Server-to-client notice that an item transfer was blocked, naming the source area, tab and grid
 * coordinates. send targets a single player on ModNetwork.CHANNEL. On arrival, handle defers to
 * the client thread, and the message reaches flashBlockedTransfer only if the current screen is a
 * GearScreen.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.client.gear.GearScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record BlockedTransferPacket(Source source, int tab, int x, int y) {
    public enum Source {
        STORAGE,
        GRID,
        BAG
    }

    /**
     * The write order here must match decode: the source enum first, then tab, x and y.
     */
    public static void encode(BlockedTransferPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.source);
        buf.m_130130_(msg.tab);
        buf.m_130130_(msg.x);
        buf.m_130130_(msg.y);
    }

    public static BlockedTransferPacket decode(FriendlyByteBuf buf) {
        return new BlockedTransferPacket(
                buf.m_130066_(Source.class),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_());
    }

    public static void send(ServerPlayer player, Source source, int tab, int x, int y) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BlockedTransferPacket(source, tab, x, y));
    }

    public static void handle(BlockedTransferPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread, and DistExecutor runs the client handler only
        // on the client distribution.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientHandler.handle(msg)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Kept in a nested class so that Minecraft and GearScreen are referenced only from code that
     * runs on the client.
     */
    private static final class ClientHandler {
        private static void handle(BlockedTransferPacket msg) {
            // If the gear screen is no longer open, the packet is ignored.
            if (Minecraft.m_91087_().f_91080_ instanceof GearScreen screen) {
                screen.flashBlockedTransfer(msg.source, msg.tab, msg.x, msg.y);
            }
        }
    }
}
