/*
 * Carries a start-or-stop flag and an item template from the server to one client, where they go
 * to GearEvents.ClientEvents.setForceUse. The template is written and read with LargeStackCodec,
 * so the encoder and decoder must stay symmetric.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells one player's client to start or stop forced use of the given item.
 * Stopping sends active=false with an empty stack.
 */
public class UseStatePacket {
    private final boolean active;
    private final ItemStack template;

    public UseStatePacket(boolean active, ItemStack template) {
        this.active = active;
        // Null becomes the empty stack, so toBytes never has to encode null.
        this.template = template == null ? ItemStack.f_41583_ : template;
    }

    public UseStatePacket(FriendlyByteBuf buf) {
        // Fields are read in the same order toBytes writes them: the flag first, then the stack.
        this.active = buf.readBoolean();
        this.template = LargeStackCodec.read(buf);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        LargeStackCodec.write(buf, template);
    }

    public static void sendTo(ServerPlayer player, boolean active, ItemStack template) {
        ModNetwork.CHANNEL.sendTo(new UseStatePacket(active, template), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor runs the client-only call only on the client, so the client class is not
        // reached on a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> GearEvents.ClientEvents.setForceUse(active, template)));
        ctx.setPacketHandled(true);
    }
}
