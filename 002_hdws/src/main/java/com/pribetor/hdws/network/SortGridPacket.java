/*
 * Rearranges the sender's grid on the server and syncs the result back to the client. Pinned
 * entries keep their places. Every other stack is merged with matching ones, sorted, and repacked
 * around the cells the pinned entries cover. sortGrid changes the stacks taken from the grid and
 * rebuilds the grid's item list in place, and it runs on the server thread through enqueueWork.
 * The packet has no payload, so encode and the buffer constructor do nothing.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridPacker;
import com.pribetor.hdws.gear.GridStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class SortGridPacket {

    public SortGridPacket() {}

    public SortGridPacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            player.getCapability(GearCapability.GEAR).ifPresent(cap -> {
                sortGrid(player, cap);
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }

    private static void sortGrid(ServerPlayer player, GearInventoryData data) {
        GridInventory grid = data.getGrid();

        // 1. Separate pinned items from unpinned ones
        List<GridStack> pinned = new ArrayList<>();
        List<ItemStack> loose = new ArrayList<>();
        for (GridStack gs : grid.getItems()) {
            if (gs.isPinned()) {
                pinned.add(gs);
            } else {
                loose.add(gs.getStack());
            }
        }

        // 2. Merge stackables that share item + NBT into single stacks
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack s : loose) {
            if (s.m_41619_()) continue;
            // Only stacks whose m_41741_ is above 1 are merged. Each one pours into earlier merged
            // stacks that match under m_150942_ and still have room, and whatever is left becomes
            // a new entry. Example with a limit of 64: merged holds 60 and s holds 10, so transfer
            // = min(10, 4) = 4, giving 64 and 6, and the 6 is appended.
            if (s.m_41741_() > 1) {
                for (ItemStack m : merged) {
                    if (s.m_41619_()) break;
                    if (ItemStack.m_150942_(m, s) && m.m_41613_() < m.m_41741_()) {
                        int transfer = Math.min(s.m_41613_(), m.m_41741_() - m.m_41613_());
                        m.m_41769_(transfer);
                        s.m_41774_(transfer);
                    }
                }
            }
            if (!s.m_41619_()) merged.add(s);
        }

        // 3. Deterministic sort: registry id (alphabetical) → count (descending, most first)
        merged.sort(Comparator
            .comparing((ItemStack s) -> {
                // Entries whose id lookup gives null sort under the empty string, ahead of every
                // named id. The reversed comparator applies only to the count tie-break.
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
                return id == null ? "" : id.toString();
            })
            .thenComparing(Comparator.comparingInt(ItemStack::m_41613_).reversed()));

        // 4. Build occupied matrix from pinned items
        boolean[][] occupied = new boolean[grid.getHeight()][grid.getWidth()];
        for (GridStack gs : pinned) {
            for (int dy = 0; dy < gs.getHeight(); dy++) {
                for (int dx = 0; dx < gs.getWidth(); dx++) {
                    int yy = gs.getY() + dy;
                    int xx = gs.getX() + dx;
                    // Cells of pinned entries that fall outside the grid are skipped, so the
                    // matrix is only indexed in range. It is indexed [y][x].
                    if (yy >= 0 && yy < grid.getHeight() && xx >= 0 && xx < grid.getWidth()) {
                        occupied[yy][xx] = true;
                    }
                }
            }
        }

        // 5. Clear and restore pinned items
        grid.getItems().clear();
        grid.getItems().addAll(pinned);

        // 6. Pack via shared GridPacker
        GridPacker.Placement[] plan = GridPacker.pack(merged, occupied, grid.getWidth(), grid.getHeight());
        List<ItemStack> leftovers = new ArrayList<>();
        for (int i = 0; i < merged.size(); i++) {
            // plan runs parallel to merged: plan[i] is the placement for merged.get(i), or null
            // when the packer found none.
            GridPacker.Placement p = plan[i];
            if (p == null) {
                leftovers.add(merged.get(i));
            } else {
                grid.getItems().add(new GridStack(merged.get(i), p.x(), p.y(), p.rot()));
            }
        }

        // 7. Re-add any leftovers, dropping what still doesn't fit
        for (ItemStack s : leftovers) {
            // A copy is offered to addItem, and any non-empty stack it returns is passed to
            // m_36176_.
            ItemStack leftover = grid.addItem(s.m_41777_());
            if (!leftover.m_41619_()) {
                player.m_36176_(leftover, false);
            }
        }
    }
}
