/*
 * A server-to-client message carrying an active flag and a duration in ticks. Code on the server,
 * such as the delete and drop handlers, sends it with sendTo. On the client, handle queues the
 * work and forwards both values to ClientGuiEvents.onAutoUseState, but only on the client dist.
 * The buffer constructor must read the fields in the same order that toBytes writes them: boolean
 * first, then int.
 */
package com.pribetor.hdws.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Состояние авто-использования. */
public class AutoUsePacket {
    private final boolean active;
    private final int durationTicks;

    public AutoUsePacket(boolean active, int durationTicks) {
        this.active = active;
        this.durationTicks = durationTicks;
    }

    public AutoUsePacket(FriendlyByteBuf buf) {
        this.active = buf.readBoolean();
        this.durationTicks = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeInt(durationTicks);
    }

    /**
     * Both callers in this document pass (false, 0) after they cancel a staged plate.
     */
    public static void sendTo(ServerPlayer player, boolean active, int durationTicks) {
        ModNetwork.CHANNEL.sendTo(new AutoUsePacket(active, durationTicks),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The double supplier keeps the client-only class from being referenced off the client
        // dist. The handler itself is queued onto the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.pribetor.hdws.client.gear.ClientGuiEvents.onAutoUseState(active, durationTicks)));
        context.setPacketHandled(true);
    }
}
