/*
 * Handles a client request to discard the item at a gear location. tryDelete takes the item out of
 * a grid cell, a plate position or a gear slot and returns it. It returns null instead when the
 * item is the source of a pending quick-use or auto-use, which refuses the delete and leaves
 * everything untouched. A non-empty result goes into DeletedItemsStore for the player rather than
 * into the world. After that come mirror refreshes, a moveRevision increment and a full gear sync.
 */
package com.pribetor.hdws.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Удаление предмета в корзину. Не возвращает стек на пол. Снимает "авто" при необходимости. */
public class DeleteGearItemPacket {
    private final MoveGearItemPacket.Location loc;
    private final int x, y;

    public DeleteGearItemPacket(MoveGearItemPacket.Location loc, int x, int y) {
        this.loc = loc; this.x = x; this.y = y;
    }

    /**
     * Fields are read in the order loc, x, y, matching encode. x and y only matter for GRID.
     */
    public DeleteGearItemPacket(FriendlyByteBuf buf) {
        this.loc = buf.m_130066_(MoveGearItemPacket.Location.class);
        this.x = buf.readInt();
        this.y = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(loc);
        buf.writeInt(x);
        buf.writeInt(y);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            player.getCapability(com.pribetor.hdws.gear.GearCapability.GEAR).ifPresent(data -> {
                // Уничтожаем: сначала вытащив, затем отправив стек в корзину.
                var trashed = tryDelete(player, data);
                if (trashed == null) {
                    // источник не позволяет удаление (например, активен авто-источник в сетке)
                    return;
                }
                // An empty result, meaning nothing was there, still triggers the refreshes, the
                // revision increment and the sync below.
                if (!trashed.m_41619_()) {
                    // Помещаем в корзину (soft-delete)
                    com.pribetor.hdws.gear.trash.DeletedItemsStore.add(player.m_20148_(), trashed);
                }
                com.pribetor.hdws.gear.PlateArmorBridge.refreshMirror(player, data);
                com.pribetor.hdws.gear.GearEvents.mirrorGearToPlayer(player, data);
                data.moveRevision++;
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }

    // returns: non-null stack to dispose (possibly empty), or null if deleting is not allowed
    private ItemStack tryDelete(ServerPlayer player, com.pribetor.hdws.gear.GearInventoryData data) {
        if (loc == MoveGearItemPacket.Location.GRID) {
            com.pribetor.hdws.gear.GridStack gs = data.getGrid().getStackAt(x, y);
            if (gs == null) return ItemStack.f_41583_;
            // A grid item counts as an auto source in two cases: a quick-use is pending from the
            // grid at exactly these coordinates, or an auto-use is pending at them.
            boolean isAutoSource = (data.pendingQuickUseActive && data.pendingQuickUseFoundInGrid && data.pendingQuickUseX == x && data.pendingQuickUseY == y)
                    || (data.pendingAutoUseActive && data.pendingAutoUseX == x && data.pendingAutoUseY == y);
            if (isAutoSource) return null; // запретить удаление активного авто-источника из сетки
            data.getGrid().getItems().remove(gs);
            return gs.getStack().m_41777_();
        } else if (loc == MoveGearItemPacket.Location.PLATE_1 || loc == MoveGearItemPacket.Location.PLATE_2) {
            // PLATE_1 maps to index 0 and PLATE_2 to index 1.
            int idx = (loc == MoveGearItemPacket.Location.PLATE_1) ? 0 : 1;
            // A staged plate takes priority over an equipped one. When a staged plate is
            // cancelled, the client is told that auto-use has ended.
            ItemStack staged = com.pribetor.hdws.gear.PlateArmorBridge.cancelStaging(data, idx);
            if (!staged.m_41619_()) {
                com.pribetor.hdws.network.AutoUsePacket.sendTo(player, false, 0);
                com.pribetor.hdws.gear.PlateArmorBridge.refreshMirror(player, data);
                return staged;
            }
            // Only reached when nothing was staged. The extracted plate may be empty.
            ItemStack equipped = com.pribetor.hdws.gear.PlateArmorBridge.extractPlate(player, idx);
            com.pribetor.hdws.gear.PlateArmorBridge.refreshMirror(player, data);
            return equipped;
        } else {
            // Locations with no slot mapping here yield an empty stack, which the handler treats
            // as nothing to trash.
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
            if (slot == null) return ItemStack.f_41583_;
            ItemStack cur = data.getSlot(slot);
            if (cur.m_41619_()) return ItemStack.f_41583_;
            // In this branch only a quick-use whose source is a slot is checked, and only against
            // the same slot.
            if (data.pendingQuickUseActive && !data.pendingQuickUseFoundInGrid && data.pendingQuickUseSlot == slot) {
                return null; // запретить удаление активного авто-источника из слотов
            }
            data.setSlot(slot, ItemStack.f_41583_);
            // Сбрасываем кулдаун уничтоженного оружия.
            for (int n = 1; n <= 4; n++) {
                if (com.pribetor.hdws.gear.GearEvents.weaponSlotFromNumber(n) == slot) {
                    data.slotCooldowns[n] = 0;
                    data.maxSlotCooldowns[n] = 0;
                    break;
                }
            }
            return cur.m_41777_();
        }
    }
}
