/*
 * Sends one player an on/off flag plus an item template. sendTo builds the packet and sends it on
 * that player's connection, and toBytes and the buffer constructor encode and decode the pair. On
 * the client, handle queues the call to GearEvents.ClientEvents.setForceUse. Quick use sends true
 * with the parked stack when it starts and false with an empty stack when it finishes.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: switches the client's forced-use state on or off for the given
 * item template.
 */
public class UseStatePacket {

    private final boolean   active;
    private final ItemStack template;

    public UseStatePacket(boolean active, ItemStack template) {
        this.active   = active;
        // A null template becomes the empty stack, so toBytes always has a stack to write.
        this.template = template == null ? ItemStack.f_41583_ : template;
    }

    public UseStatePacket(FriendlyByteBuf buf) {
        // The read order must match toBytes: the boolean first, then the stack.
        this.active   = buf.readBoolean();
        this.template = buf.m_130267_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.m_130055_(template);
    }

    public static void sendTo(ServerPlayer player, boolean active, ItemStack template) {
        ModNetwork.CHANNEL.sendTo(new UseStatePacket(active, template),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // DistExecutor runs the call only on the client, so a dedicated server does nothing here.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                GearEvents.ClientEvents.setForceUse(active, template)));
        c.setPacketHandled(true);
    }
}
