/*
 * Sends one boolean that locks or unlocks vanilla menus, in either direction. Sent to a client, it
 * reaches ClientVanillaMenuAccess.apply through a nested holder class. Sent to the server, only a
 * false flag does anything: it closes the sender's vanilla menu through VanillaMenuAccess.close,
 * and a true flag is ignored.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.client.gear.ClientVanillaMenuAccess;
import com.pribetor.hdws.gear.VanillaMenuAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record VanillaMenuAccessPacket(boolean allow) {
    public static void encode(VanillaMenuAccessPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.allow);
    }

    public static VanillaMenuAccessPacket decode(FriendlyByteBuf buf) {
        return new VanillaMenuAccessPacket(buf.readBoolean());
    }

    /** Unlock / lock vanilla menus for {@code player}. */
    public static void send(ServerPlayer player, boolean allow) {
        // PacketDistributor.PLAYER delivers the packet to this one player only.
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new VanillaMenuAccessPacket(allow));
    }

    public static void handle(VanillaMenuAccessPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // The direction decides which side's logic runs, because the same handler receives the
            // packet on both sides.
            if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.apply(msg.allow));
            } else if (!msg.allow && context.getSender() != null) {
                // Server side: a disallow force-closes the sender's vanilla menu.
                VanillaMenuAccess.close(context.getSender());
            }
        });
        // Marked handled at once; the queued work runs afterwards on the main thread.
        context.setPacketHandled(true);
    }

    // Nested so the client class is only loaded on the client.
    private static final class ClientHandler {
        private static void apply(boolean allow) {
            ClientVanillaMenuAccess.apply(allow);
        }
    }
}
