/*
 * Carries a request to move an item between two places described by Address values (a gear grid
 * cell, a named equipment slot, or a curio slot) and carries it out on the server. Addresses are
 * written and read field by field in a fixed order. The handler passes the whole packet to
 * CuriosEquipmentManager.move on the server thread, warns the player when a curio slot would not
 * release its item, and resyncs the gear data in every case.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.gear.curios.CuriosEquipmentBridge;
import com.pribetor.hdws.gear.curios.CuriosEquipmentManager;
import com.pribetor.hdws.gear.curios.CuriosSlotTransactions;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * rotation is kept to 0..3 on the wire, and expected travels through LargeStackCodec after the two
 * addresses.
 */
public record MoveCuriosItemPacket(Address from, Address to, int rotation, ItemStack expected) {
    public enum Kind { GRID, EQUIPMENT, CURIO }

    /**
     * One shape serves all three kinds, and fields a kind does not use stay empty or zero; for
     * example, grid(3, 5) gives name "", x 3, y 5 and cosmetic false.
     */
    public record Address(Kind kind, String name, int x, int y, boolean cosmetic) {
        public static Address grid(int x, int y) { return new Address(Kind.GRID, "", x, y, false); }
        public static Address equipment(MoveGearItemPacket.Location location) {
            // The two plate locations are not stored as equipment: PLATE_1 maps to
            // PLATE_SLOT_TYPES[0] and PLATE_2 to [1], each as a non-cosmetic curio at index 0. Any
            // other location keeps its enum name under Kind.EQUIPMENT.
            if (location == MoveGearItemPacket.Location.PLATE_1 || location == MoveGearItemPacket.Location.PLATE_2) {
                int index = location == MoveGearItemPacket.Location.PLATE_1 ? 0 : 1;
                return curio(new CuriosEquipmentBridge.Key(PlateArmorBridge.PLATE_SLOT_TYPES[index], 0, false));
            }
            return new Address(Kind.EQUIPMENT, location.name(), 0, 0, false);
        }
        public static Address curio(CuriosEquipmentBridge.Key key) {
            return new Address(Kind.CURIO, key.type(), key.index(), 0, key.cosmetic());
        }
        /**
         * Reverses curio(): the curio type lives in name and the index in x, so curio(k).key()
         * rebuilds a key with the same three values.
         */
        public CuriosEquipmentBridge.Key key() { return new CuriosEquipmentBridge.Key(name, x, cosmetic); }
        /**
         * read() takes the fields back in this exact order (kind, name, x, y, cosmetic), and both
         * sides pass the same 128 bound for name; changing one method without the other shifts
         * every later field.
         */
        private void write(FriendlyByteBuf buf) {
            buf.m_130068_(kind);
            buf.m_130072_(name, 128);
            buf.writeInt(x); buf.writeInt(y);
            buf.writeBoolean(cosmetic);
        }
        private static Address read(FriendlyByteBuf buf) {
            return new Address(buf.m_130066_(Kind.class), buf.m_130136_(128), buf.readInt(), buf.readInt(), buf.readBoolean());
        }
    }

    public static void encode(MoveCuriosItemPacket packet, FriendlyByteBuf buf) {
        // Masking with 3 keeps the low two bits, so rotation 5 goes out as 1 and -1 as 3. decode
        // masks again, giving 0..3 whatever byte arrives.
        packet.from.write(buf); packet.to.write(buf); buf.writeByte(packet.rotation & 3);
        LargeStackCodec.write(buf, packet.expected);
    }

    public static MoveCuriosItemPacket decode(FriendlyByteBuf buf) {
        return new MoveCuriosItemPacket(Address.read(buf), Address.read(buf), buf.readByte() & 3, LargeStackCodec.read(buf));
    }

    public static void handle(MoveCuriosItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued to run later on the server thread, so setPacketHandled below runs
        // before it.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender(); if (player == null) return;
            player.getCapability(GearCapability.GEAR).ifPresent(data -> {
                int moved = CuriosEquipmentManager.move(player, data, packet);
                // The warning is tried only when nothing moved, the source is a curio, and from
                // and to are not the same slot, so dropping an item back onto its own slot stays
                // silent.
                if (moved == 0 && packet.from.kind() == Kind.CURIO && !CuriosEquipmentManager.sameSlot(packet.from, packet.to)) {
                    // Tell the player when the source curio slot refuses to give up its item.
                    CuriosSlotTransactions.Slot source = CuriosEquipmentBridge.slot(player, packet.from.key());
                    // source is null when the key no longer resolves to a slot. The message is
                    // shown only for a non-empty slot whose full count cannot be taken.
                    if (source != null && !source.get().m_41619_() && !source.canTake(source.get().m_41613_()))
                        player.m_5661_(Component.m_237115_("msg.hdws.curios.unequip_blocked"), true);
                }
                // Runs whether or not anything moved, so a refused move still bumps moveRevision
                // and pushes the server's state back to the client.
                data.moveRevision++; SyncGearPacket.sendTo(player);
            });
        });
        context.setPacketHandled(true);
    }
}
