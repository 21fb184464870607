/*
 * Carries a slot index and a stack from client to server. The handler binds that stack to the slot
 * in the sender's gear capability and then pushes the whole gear state back with SyncGearPacket.
 * The buffer constructor reads the int slot and then the stack, the same order toBytes writes
 * them.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class SetQuickAccessPacket {
    private final int slot;
    private final ItemStack stack;

    public SetQuickAccessPacket(int slot, ItemStack stack) {
        this.slot = slot;
        // Store a copy with count=1
        this.stack = stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_255036_(1);
    }

    public SetQuickAccessPacket(FriendlyByteBuf buf) {
        this.slot = buf.readInt();
        this.stack = buf.m_130267_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(slot);
        buf.m_130055_(stack);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs the change later on the server main thread. A null sender or an absent
        // capability turns it into a no-op, and no sync is sent.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                player.getCapability(GearCapability.GEAR).ifPresent(cap -> {
                    cap.setBoundStack(slot, stack);
                    SyncGearPacket.sendTo(player);
                });
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
