/*
 * Reorders the gear grid on the server when a client asks, using a packet with no payload. Pinned
 * entries keep their cells, and every other entry is taken out, merged, sorted and packed again
 * around them. handle runs on the server work queue and finds the sender's gear capability. It
 * then calls sortGrid, then StackSizeNormalizer.normalizeGearOnly, then SyncGearPacket.sendTo, so
 * the client gets the final state. If GridPacker gives an entry no placement, the entry goes
 * through grid.addItem, and any part that still does not fit is dropped near the player.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.config.StackSizeNormalizer;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridPacker;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.util.LargeStackWorldHelper;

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

/**
 * Sorts the gear-backpack grid items by registry id, then by count (largest first).
 * Pinned items keep their position.
 *
 * <p>Items with {@code maxStackSize > 1} have their counts merged into
 * single stacks before sorting (e.g. 2x stone_1 + 3x stone_1 becomes
 * one stack with 5). Items the packer cannot place are re-added to the
 * grid, or dropped if they still do not fit.
 */
public class SortGridPacket {

    public SortGridPacket() {}

    /**
     * There are no fields, so this constructor reads nothing and encode writes nothing, and both
     * sides agree on an empty body.
     */
    public SortGridPacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player, nothing is sorted, normalized or synced.
            if (player == null) return;

            player.getCapability(GearCapability.GEAR).ifPresent(gear -> {
                sortGrid(player, gear);
                // Normalizing follows the sort so it sees the merged stacks, and the sync comes
                // last so the client receives the result of both.
                StackSizeNormalizer.normalizeGearOnly(player, gear);
                SyncGearPacket.sendTo(player);
            });
        });
        // The packet is marked handled at once, while the sort itself runs later from the queued
        // work.
        ctx.get().setPacketHandled(true);
    }

    private static void sortGrid(ServerPlayer player, GearInventoryData data) {
        GridInventory grid = data.getGrid();

        // Pinned GridStacks keep their positions. Every other entry gives up its GridStack and
        // keeps only the ItemStack returned by getStack.
        List<GridStack> pinned = new ArrayList<>();
        List<ItemStack> loose = new ArrayList<>();
        for (GridStack gs : grid.getItems()) {
            if (gs.isPinned()) {
                pinned.add(gs);
            } else {
                loose.add(gs.getStack());
            }
        }

        // Merge stackable items
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack s : loose) {
            if (s.m_41619_()) continue;
            // Only stacks whose m_41741_ is above 1 are merged; other stacks go to merged
            // unchanged. Each s is poured into earlier merged entries, in list order, but only
            // into entries that m_150942_ matches and that still have room. Pouring stops once s
            // reports m_41619_.
            if (s.m_41741_() > 1) {
                for (ItemStack m : merged) {
                    if (s.m_41619_()) break;
                    if (ItemStack.m_150942_(m, s)
                            && m.m_41613_() < m.m_41741_()) {
                        // transfer is the smaller of s's m_41613_ and the room left in m. For
                        // example, s at 10 against m at 60 with m_41741_ 64 gives min(10, 64 - 60)
                        // = 4. m_41769_ on m and m_41774_ on s each take that amount.
                        int transfer = Math.min(s.m_41613_(), m.m_41741_() - m.m_41613_());
                        m.m_41769_(transfer);
                        s.m_41774_(transfer);
                    }
                }
            }
            // What is left of s becomes a new entry that later stacks can merge into. These are
            // the stack objects returned by getStack, changed in place rather than copied.
            if (!s.m_41619_()) {
                merged.add(s);
            }
        }

        // Entries sort by registry id string first, then by m_41613_ in descending order, so two
        // stacks with the same id put the larger first.
        merged.sort(Comparator
                .comparing((ItemStack s) -> {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
                    return id == null ? "" : id.toString();
                })
                .thenComparing(Comparator.comparingInt(ItemStack::m_41613_).reversed()));

        // Mark cells covered by pinned items so the packer works around them
        boolean[][] occupied = new boolean[grid.getHeight()][grid.getWidth()];
        // Cells outside the grid are skipped, so a pinned footprint that runs past an edge cannot
        // index outside occupied, which is indexed [y][x].
        for (GridStack gs : pinned) {
            for (int dy = 0; dy < gs.getHeight(); dy++) {
                for (int dx = 0; dx < gs.getWidth(); dx++) {
                    int yy = gs.getY() + dy, xx = gs.getX() + dx;
                    if (yy >= 0 && yy < grid.getHeight() && xx >= 0 && xx < grid.getWidth())
                        occupied[yy][xx] = true;
                }
            }
        }

        // The list is refilled with only the pinned entries before packing, so packed entries are
        // appended after them.
        grid.getItems().clear();
        grid.getItems().addAll(pinned);

        // plan is read by index for every merged entry, so pack must return at least merged.size()
        // slots, with null meaning the entry was not placed.
        GridPacker.Placement[] plan = GridPacker.pack(merged, occupied,
                grid.getWidth(), grid.getHeight());

        List<ItemStack> leftovers = new ArrayList<>();
        for (int i = 0; i < merged.size(); i++) {
            var p = plan[i];
            if (p == null) {
                leftovers.add(merged.get(i));
            } else {
                // Each placement becomes a GridStack at the packer's x, y and rotation exactly as
                // given; canPlace is not checked again here.
                grid.getItems().add(new GridStack(merged.get(i), p.x(), p.y(), p.rot()));
            }
        }

        for (ItemStack s : leftovers) {
            // Each leftover gets one more attempt through addItem with an m_41777_ result.
            // Whatever comes back that is not m_41619_ goes to dropSafely with false.
            ItemStack leftover = grid.addItem(s.m_41777_());
            if (!leftover.m_41619_()) {
                LargeStackWorldHelper.dropSafely(player, leftover, false);
            }
        }
    }
}
