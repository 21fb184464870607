/*
 * Restores or permanently drops an entry of the per-player deleted-items store, addressed by its
 * long id. handle first takes the entry out of DeletedItemsStore. For a restore, it tries the
 * requested cell, then falls back to addItem, and puts any remainder back into the store. The gear
 * sync is sent whenever the gear capability is present. Every path, including a missing entry,
 * ends with a fresh deleted-items sync.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.trash.DeletedItemsStore;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SyncGearPacket;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client→Server: восстановить предмет из корзины в gear-сетку. Если указаны
 * tx/ty (≥ 0) — сначала пробуем указанное место (в обеих ориентациях), иначе
 * первое свободное место. Если места нет, предмет возвращается в корзину.
 * <p>
 * Дополнительно: {@code permanent = true} — удалить запись без возврата.
 */
public class RestoreDeletedItemPacket {

    private final long itemId;
    private final boolean permanent;
    private final int tx, ty;
    private final int rotated;

    public RestoreDeletedItemPacket(long itemId, boolean permanent, int tx, int ty, int rotated) {
        this.itemId = itemId;
        this.permanent = permanent;
        this.tx = tx;
        this.ty = ty;
        this.rotated = rotated;
    }

    public static void encode(RestoreDeletedItemPacket msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.itemId);
        buf.writeBoolean(msg.permanent);
        // tx and ty travel as single bytes and come back through readByte, which is signed, so
        // only values in -128..127 survive. For example, -1 stays -1 and keeps the "no cell given"
        // meaning, while 200 would arrive as -56.
        buf.writeByte(msg.tx);
        buf.writeByte(msg.ty);
        // Only the parity of rotated is sent. For example, 3 becomes true and decodes to 1, so the
        // handler always sees 0 or 1.
        buf.writeBoolean(msg.rotated % 2 != 0);
    }

    public static RestoreDeletedItemPacket decode(FriendlyByteBuf buf) {
        return new RestoreDeletedItemPacket(buf.m_130258_(), buf.readBoolean(),
                buf.readByte(), buf.readByte(), buf.readBoolean() ? 1 : 0);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // The entry is taken out here. When the item cannot be placed, the code later adds the
            // remainder back with DeletedItemsStore.add.
            DeletedItemsStore.Entry e = DeletedItemsStore.takeById(sp.m_20148_(), itemId);
            if (e == null) {
                // не нашли — синхронизируем актуальное состояние (данные клиента могли устареть)
                SyncDeletedItemsPacket.sendTo(sp, DeletedItemsStore.getLive(sp.m_20148_()));
                return;
            }
            if (!permanent) {
                // возвращаем в gear-сетку в указанное место
                final boolean[] restored = {false};
                ItemStack stack = e.stack.m_41777_();
                sp.getCapability(GearCapability.GEAR).ifPresent(data -> {
                    if (tx >= 0 && ty >= 0) {
                        // Tries the requested orientation first and then the other one. With
                        // rotated = 1 the loop covers rot 1 and 2, and 2 % 2 gives 0. The first
                        // fit sets restored and ends the loop. restored is a one-element array
                        // because the lambda cannot assign a local variable.
                        for (int rot = rotated; rot <= rotated + 1 && !restored[0]; rot++) {
                            GridStack gs = new GridStack(stack.m_41777_(), tx, ty, rot % 2);
                            if (data.getGrid().canPlace(tx, ty, gs.getWidth(), gs.getHeight(), null)) {
                                data.getGrid().add(gs);
                                restored[0] = true;
                            }
                        }
                    }
                    // addItem returns what did not fit, and the stack count is cut to that
                    // remainder. For example, if 10 of 16 fit, the count becomes 6 and only those
                    // 6 return to the store.
                    if (!restored[0]) {
                        // фоллбэк — первое свободное место
                        ItemStack remaining = data.getGrid().addItem(stack.m_41777_());
                        restored[0] = remaining.m_41619_();
                        stack.m_41764_(remaining.m_41613_());
                    }
                    // всегда отправляем клиенту актуальную gear-сетку
                    ModNetwork.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> sp),
                            new SyncGearPacket(data.serializeNBT()));
                });
                // restored also stays false when the player has no gear capability. In that case
                // the whole copy goes back to the store.
                if (!restored[0]) {
                    // не поместившийся остаток — снова в корзину
                    DeletedItemsStore.add(sp.m_20148_(), stack);
                }
            }
            // в любом случае отправляем клиенту актуальное содержимое корзины
            SyncDeletedItemsPacket.sendTo(sp, DeletedItemsStore.getLive(sp.m_20148_()));
        });
        ctx.get().setPacketHandled(true);
    }
}
