/*
 * Handles a client request to place a chosen stack into the sender's gear grid at x, y with a
 * rotation. It acts only when player.m_7500_() is true and the stack is not empty. It clamps the
 * count with m_41764_ to the smaller of m_41613_ and m_41741_, then resolves the footprint from
 * the rotation. If the requested cell is unusable, it scans for the first free spot, first in the
 * given orientation and then in the swapped one. It adds a GridStack and sends a full gear sync to
 * the player.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Творческий режим: выдача выбранного предмета в сетку. Сервер валидирует creative. */
public class CreativeGivePacket {
    private final int x, y, rotation;
    private final ItemStack stack;

    public CreativeGivePacket(int x, int y, int rotation, ItemStack stack) {
        this.x = x; this.y = y; this.rotation = rotation; this.stack = stack;
    }

    /**
     * The wire order is two values written with m_130130_, rotation as one byte, then the stack.
     * decode must read them back in exactly that order.
     */
    public static void encode(CreativeGivePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.x);
        buf.m_130130_(msg.y);
        buf.writeByte(msg.rotation);
        buf.m_130055_(msg.stack);
    }

    public static CreativeGivePacket decode(FriendlyByteBuf buf) {
        return new CreativeGivePacket(buf.m_130242_(), buf.m_130242_(), buf.readByte(), buf.m_130267_());
    }

    public static void handle(CreativeGivePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_7500_()) return;

            ItemStack stack = msg.stack.m_41777_();
            if (stack.m_41619_()) return;
            // Выдаём максимум в один стек.
            stack.m_41764_(Math.min(stack.m_41613_(), stack.m_41741_()));

            player.getCapability(GearCapability.GEAR).ifPresent(cap -> {
                com.pribetor.hdws.gear.GearInventoryData data = (com.pribetor.hdws.gear.GearInventoryData) cap;
                // Masking keeps the rotation in the range 0..3: a value of 5 becomes 1, and -1
                // becomes 3.
                int rot = msg.rotation & 3;
                com.pribetor.hdws.gear.GridItemProperties.Size size =
                        com.pribetor.hdws.gear.GridItemProperties.get(stack);
                // An odd rotation swaps width and height. For example, a 2x3 item at rotation 1
                // occupies 3 columns and 2 rows.
                boolean odd = (rot % 2) != 0;
                int w = odd ? size.height() : size.width();
                int h = odd ? size.width() : size.height();

                int px = msg.x, py = msg.y, prot = rot;
                // A negative x skips straight to the search. Any other bad coordinate is left to
                // canPlace to reject.
                if (px < 0 || !data.getGrid().canPlace(px, py, w, h, null)) {
                    // Точка непригодна — ищем первое свободное место с обоими вариантами поворота.
                    int[] spot = findFreeSpot(data, w, h);
                    // The swapped search runs only for non-square items, because for a square item
                    // it would repeat the first scan. A hit there flips the parity of the
                    // rotation: 0 or 2 becomes 1, and 1 or 3 becomes 0.
                    if (spot == null && w != h) {
                        spot = findFreeSpot(data, h, w);
                        if (spot != null) prot = (rot % 2 == 0) ? 1 : 0;
                    }
                    // With no room in either orientation, nothing is added and no sync is sent.
                    if (spot == null) return; // место в сетке не найдено
                    px = spot[0]; py = spot[1];
                }
                data.getGrid().getItems().add(new com.pribetor.hdws.gear.GridStack(stack, px, py, prot));
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Scans row by row from the top-left and returns the first cell where canPlace accepts the
     * footprint. The grid bounds are hardcoded to 8 columns by 10 rows, so w = 2 tries cx from 0
     * to 6. It returns null when no cell fits, including when w > 8 or h > 10.
     */
    private static int[] findFreeSpot(com.pribetor.hdws.gear.GearInventoryData data, int w, int h) {
        for (int cy = 0; cy <= 10 - h; cy++) {
            for (int cx = 0; cx <= 8 - w; cx++) {
                if (data.getGrid().canPlace(cx, cy, w, h, null)) return new int[]{cx, cy};
            }
        }
        return null;
    }
}
