package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.lootbag.LootBagConfig;
import com.pribetor.hdws.gear.lootbag.LootBagServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Клиент → сервер: переместить предмет из gear-инвентаря игрока в сумку.
 *
 * Клиент шлёт только координату предмета в сетке. Сервер:
 *  1. находит предмет (берёт данные из capability — клиенту не верим);
 *  2. ищет свободное место в сетке сумки (при необходимости с поворотом);
 *  3. при успехе удаляет из gear-сетки, добавляет в сумку и отправляет игроку
 *     обновлённое состояние сумки и сетки.
 */
public class StashItemInBagPacket {

    private final int entityId;
    private final int gx, gy;

    public StashItemInBagPacket(int entityId, int gx, int gy) {
        this.entityId = entityId;
        this.gx = gx;
        this.gy = gy;
    }

    /**
     * The coordinates are read as signed bytes, so grid positions must stay within -128..127. This
     * constructor and toBytes must keep the same field order.
     */
    public StashItemInBagPacket(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.gx = buf.readByte();
        this.gy = buf.readByte();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeByte(gx);
        buf.writeByte(gy);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            Entity e = sp.m_9236_().m_6815_(entityId);
            // Every rejection resends the gear grid so the client drops any move it already
            // showed.
            if (!(e instanceof LootBagEntity bag)) { LootBagServerBridge.syncGear(sp); return; }
            // 36 is 6 squared because the compared value is squared. This is a little wider than
            // the 5.5 allowed for opening a bag.
            if (sp.m_20280_(bag) > 36D) { LootBagServerBridge.syncGear(sp); return; } // 6 блоков

            sp.getCapability(GearCapability.GEAR).ifPresent(data -> {
                GridStack gs = data.getGrid().getStackAt(gx, gy);
                if (gs == null || gs.getStack().m_41619_()) { LootBagServerBridge.syncGear(sp); return; }

                ItemStack stack = gs.getStack();
                GridItemProperties.Size size = GridItemProperties.get(stack);
                int w = size.width();
                int h = size.height();

                int[] spot = findSpot(bag, w, h);
                boolean rotated = false;
                // Rotation is tried only for non-square items, where swapping width and height
                // gives a different shape.
                if (spot == null && w != h) {
                    spot = findSpot(bag, h, w);
                    rotated = spot != null;
                }
                if (spot == null) {
                    // переотсылаем актуальное состояние, чтобы клиент откатил оптимистичный apply
                    bag.sendSyncTo(sp);
                    LootBagServerBridge.syncGear(sp);
                    return;
                }

                // применяем
                data.getGrid().remove(gs); // удалить конкретный экземпляр GridStack
                // When rotated, the entry's width and height are swapped to match the space that
                // was found.
                bag.addEntry(new LootBagEntity.Entry(stack.m_41777_(), spot[0], spot[1],
                        rotated ? h : w, rotated ? w : h, rotated));

                bag.sendSyncTo(sp);
                LootBagServerBridge.syncGear(sp);
            });
        });
        ctx.get().setPacketHandled(true);
    }

    // сетка сумки: 8 клеток в ширину, 18 в высоту
    private static int[] findSpot(LootBagEntity bag, int w, int h) {
        // The scan goes row by row from the top-left and returns the first fit. For a 2×3 item, x
        // runs 0..6 and y runs 0..15. An item wider than 8 or taller than 18 never fits and gets
        // null.
        for (int y = 0; y <= LootBagConfig.MAX_HEIGHT - h; y++)
            for (int x = 0; x <= LootBagConfig.WIDTH - w; x++) {
                // пытаемся поставить w×h с (x,y)
                boolean free = true;
                for (int dy = 0; dy < h && free; dy++)
                    for (int dx = 0; dx < w && free; dx++)
                        if (bag.entryAt(x + dx, y + dy) != null) free = false;
                if (free) return new int[] {x, y};
            }
        return null;
    }
}
