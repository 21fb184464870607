/*
 * Handles a client request to throw the item at a gear location into the world. It resolves the
 * location the same way as the delete handler: a grid cell, then a staged or else equipped plate,
 * then a mapped gear slot. It removes the item and passes it to player.m_36176_ with true. The
 * refreshes and the sync happen only when a non-empty stack was taken. The no-argument constructor
 * marks a cursor drop, which the server ignores entirely.
 */
package com.pribetor.hdws.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Выбросить предмет из экрана снаряжения (на пол, не удаляя). */
public class DropGearItemPacket {
    private final MoveGearItemPacket.Location loc;
    private final int x, y;
    /**
     * Serialized as the last field, so a cursor drop crosses the network like any other drop.
     */
    private final boolean fromCursor; // «выброс удерживаемого предмета»

    public DropGearItemPacket(MoveGearItemPacket.Location loc, int x, int y) {
        this.loc = loc; this.x = x; this.y = y;
        this.fromCursor = false;
    }

    /** Бросить то, что сейчас у курсора. */
    public DropGearItemPacket() {
        // GRID, 0, 0 are placeholders, because handle returns before it reads them when fromCursor
        // is set.
        this.loc = MoveGearItemPacket.Location.GRID; this.x = 0; this.y = 0;
        this.fromCursor = true;
    }

    /**
     * The read order loc, x, y, fromCursor must match encode.
     */
    public DropGearItemPacket(FriendlyByteBuf buf) {
        this.loc = buf.m_130066_(MoveGearItemPacket.Location.class);
        this.x = buf.readInt();
        this.y = buf.readInt();
        this.fromCursor = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(loc);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeBoolean(fromCursor);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || fromCursor) return; // бросок с курсора: сервер ничего не трогает

            player.getCapability(com.pribetor.hdws.gear.GearCapability.GEAR).ifPresent(cap -> {
                com.pribetor.hdws.gear.GearInventoryData data = (com.pribetor.hdws.gear.GearInventoryData) cap;
                ItemStack dropped = ItemStack.f_41583_;
                if (loc == MoveGearItemPacket.Location.GRID) {
                    com.pribetor.hdws.gear.GridStack gs = data.getGrid().getStackAt(x, y);
                    if (gs != null) {
                        dropped = gs.getStack().m_41777_();
                        data.getGrid().getItems().remove(gs);
                    }
                } else if (loc == MoveGearItemPacket.Location.PLATE_1 || loc == MoveGearItemPacket.Location.PLATE_2) {
                    int idx = (loc == MoveGearItemPacket.Location.PLATE_1) ? 0 : 1;
                    // A staged plate is taken first. If one existed, auto-use is switched off on
                    // the client.
                    dropped = com.pribetor.hdws.gear.PlateArmorBridge.cancelStaging(data, idx);
                    if (!dropped.m_41619_()) {
                        com.pribetor.hdws.network.AutoUsePacket.sendTo(player, false, 0);
                    } else {
                        // Only reached when nothing was staged.
                        dropped = com.pribetor.hdws.gear.PlateArmorBridge.extractPlate(player, idx);
                    }
                } else {
                    com.pribetor.hdws.gear.GearSlot slot = switch (loc) {
                        case MAIN_WEAPON -> com.pribetor.hdws.gear.GearSlot.MAIN_WEAPON;
                        case SECONDARY_WEAPON -> com.pribetor.hdws.gear.GearSlot.SECONDARY_WEAPON;
                        case KNIFE -> com.pribetor.hdws.gear.GearSlot.KNIFE;
                        case GRENADE -> com.pribetor.hdws.gear.GearSlot.GRENADE;
                        case HELMET -> com.pribetor.hdws.gear.GearSlot.HELMET;
                        case CHESTPLATE -> com.pribetor.hdws.gear.GearSlot.CHESTPLATE;
                        case LEGGINGS -> com.pribetor.hdws.gear.GearSlot.LEGGINGS;
                        case BOOTS -> com.pribetor.hdws.gear.GearSlot.BOOTS;
                        default -> null;
                    };
                    // Locations with no slot mapping leave dropped empty, so nothing happens.
                    if (slot != null) {
                        // The slot's stack is read before the slot is cleared.
                        dropped = data.getSlot(slot).m_41777_();
                        data.setSlot(slot, ItemStack.f_41583_);
                    }
                }
                // When nothing was removed, no refresh or sync is sent. Unlike delete,
                // moveRevision is never incremented here.
                if (!dropped.m_41619_()) {
                    player.m_36176_(dropped, true);
                    com.pribetor.hdws.gear.PlateArmorBridge.refreshMirror(player, data);
                    com.pribetor.hdws.gear.GearEvents.mirrorGearToPlayer(player, data);
                    SyncGearPacket.sendTo(player);
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
