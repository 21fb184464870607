/*
 * Moves items on the server between a LootBagEntity and the player's gear capability.
 * collectAndClearGear empties the capability into a list, while takeItem and takeAll move bag
 * entries into the capability grid through insertIntoGear. insertIntoGear turns an hdwsPin tag
 * back into the grid's pinned flag and bumps moveRevision. Each take path first compares m_20280_
 * to the bag against 36.0 and only resyncs when that fails. Successful and blocked takes end in
 * finishTake, which always resends the gear snapshot through syncGear.
 */
package com.pribetor.hdws.gear.lootbag;

import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.network.SyncLootBagPacket;
import com.pribetor.hdws.network.BlockedTransferPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SyncGearPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Серверные операции Loot Bag: перенос вещей между {@link LootBagEntity} и
 * {@link GearInventoryData} игрока.
 */
public final class LootBagServerBridge {

    private LootBagServerBridge() {
    }

    /**
     * Returns the item's grid footprint as a two-element array, width first and then height.
     */
    public static int[] cellSize(ItemStack stack) {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        return new int[]{size.width(), size.height()};
    }

    /** Шлёт клиенту свежий снимок гирьки. */
    public static void syncGear(ServerPlayer sp) {
        sp.getCapability(GearCapability.GEAR).ifPresent(cap ->
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncGearPacket(cap.serializeNBT())));
    }

    /**
     * Перенести всё снаряжение игрока (сетку HDWS, слоты, плиты) в {@code out}
     * и очистить поля. Пинутые вещи получают тег пина.
     */
    public static void collectAndClearGear(Player player,
                                           List<ItemStack> out) {
        // Everything runs inside ifPresent, so a player without the capability leaves out
        // unchanged. Items go into out as copies, and pinned ones get a boolean hdwsPin tag that
        // insertIntoGear later reads back into a pinned flag.
        player.getCapability(GearCapability.GEAR).ifPresent(cap -> {
            // 1) ручная сетка
            for (GridStack gs : new ArrayList<>(cap.getGrid().getItems())) {
                ItemStack s = gs.getStack();
                if (s.m_41619_()) continue;
                ItemStack copy = s.m_41777_();
                if (gs.isPinned()) copy.m_41784_().m_128379_("hdwsPin", true);
                out.add(copy);
            }
            // 2) именованные слоты (слоты плит только очищаются)
            for (GearSlot slot : GearSlot.values()) {
                // Plate slots are emptied without their contents reaching out. Step 4 adds
                // whatever PlateArmorBridge returns for plate indices 0 and 1.
                if (slot == GearSlot.PLATE_1 || slot == GearSlot.PLATE_2) {
                    cap.setSlot(slot, ItemStack.f_41583_);
                    continue;
                }
                ItemStack s = cap.getSlot(slot);
                if (!s.m_41619_()) {
                    ItemStack c = s.m_41777_();
                    if (cap.isSlotPinned(slot)) c.m_41784_().m_128379_("hdwsPin", true);
                    out.add(c);
                }
                cap.setSlot(slot, ItemStack.f_41583_);
            }
            // 3) очистка сетки
            cap.getGrid().getItems().clear();
            // 4) плиты (отменяем staging + возвращаем надетые)
            for (int i = 0; i < 2; i++) {
                // For each index, both the cancelled staged plate and the extracted equipped plate
                // are added, so one index can contribute two stacks.
                ItemStack staged = PlateArmorBridge.cancelStaging(cap, i);
                if (!staged.m_41619_()) out.add(staged.m_41777_());
                ItemStack eq = PlateArmorBridge.extractPlate(player, i);
                if (!eq.m_41619_()) out.add(eq.m_41777_());
            }
            // 5) сброс кулдаунов и состояния
            cap.activeWeaponSlot = 1;
            Arrays.fill(cap.slotCooldowns, 0);
            Arrays.fill(cap.maxSlotCooldowns, 0);
            Arrays.fill(cap.plateCooldowns, 0);
            Arrays.fill(cap.plateMaxCooldowns, 0);
            cap.pendingQuickUseActive = false;
            cap.pendingAutoUseActive = false;
            cap.plateCapacity = 0;
            cap.refitInspectActive = false;
        });
    }

    /** Взять одну вещь из сумки к себя. */
    public static boolean takeItem(ServerPlayer sp, LootBagEntity bag,
                                   int sx, int sy, int tx, int ty, boolean rot) {
        // A plain take requests the entry's full m_41613_ count.
        return takeItem(sp, bag, sx, sy, tx, ty, rot, false, false);
    }

    public static boolean takeItem(ServerPlayer sp, LootBagEntity bag,
                                   int sx, int sy, int tx, int ty, boolean rot, boolean splitSinglePlacement, boolean bulkSame) {
        // With setupAmount 0 and splitSinglePlacement true, requested resolves to 0 whichever way
        // validSelectedAmount answers, so nothing is inserted.
        return takeItem(sp, bag, sx, sy, tx, ty, rot, splitSinglePlacement, bulkSame, 0);
    }

    public static boolean takeItem(ServerPlayer sp, LootBagEntity bag,
                                   int sx, int sy, int tx, int ty, boolean rot, boolean splitSinglePlacement, boolean bulkSame, int setupAmount) {
        // When the sender fails the m_20280_ check against 36.0, both the bag and the gear are
        // resent so the client view reverts.
        if (sp.m_20280_(bag) > 36.0D) {
            bag.sendSyncTo(sp);
            syncGear(sp);
            return false;
        }
        LootBagEntity.Entry entry = bag.entryAt(sx, sy);
        // A missing or empty entry at (sx, sy) only resyncs the bag, because the gear was not
        // touched.
        if (entry == null || entry.stack.m_41619_()) {
            bag.sendSyncTo(sp);
            return false;
        }
        // Bulk mode ignores the target cell and rotation. Every entry of the same variant is
        // auto-placed and shrunk by what fit, then removed once empty. The pattern is a copy
        // because the clicked entry's own stack shrinks inside the loop, and the loop walks a
        // copied list because removeEntry runs during it.
        if (bulkSame) {
            ItemStack pattern = entry.stack.m_41777_();
            int taken = 0;
            for (LootBagEntity.Entry source : new ArrayList<>(bag.getEntries())) {
                if (!ItemIdentity.sameStackVariant(pattern, source.stack)) continue;
                int inserted = insertIntoGear(sp, source.stack, -1, -1, false);
                source.stack.m_41774_(inserted);
                if (source.stack.m_41619_()) bag.removeEntry(source);
                taken += inserted;
            }
            finishTake(sp, bag);
            if (taken == 0) BlockedTransferPacket.send(sp, BlockedTransferPacket.Source.BAG, -1, sx, sy);
            return taken > 0;
        }
        // Split mode uses setupAmount only when StackSizeManager accepts it, and 0 otherwise.
        // Example: for a 10-count entry, a split with a valid 3 requests 3, while a non-split take
        // requests 10.
        int requested = splitSinglePlacement && StackSizeManager.validSelectedAmount(entry.stack, setupAmount, StackSizeManager.resolveInventory(entry.stack)) ? setupAmount : (splitSinglePlacement ? 0 : entry.stack.m_41613_());
        // A split needs an explicit cell, so a negative tx or ty gives 0. The grid receives a copy
        // sized to requested.
        int inserted = requested == 0 || splitSinglePlacement && (tx < 0 || ty < 0) ? 0
                : insertIntoGear(sp, entry.stack.m_255036_(requested), tx, ty, rot, splitSinglePlacement);
        // Example: with 10 in the bag and 4 fitting, the entry keeps 6.
        if (inserted >= entry.stack.m_41613_()) bag.removeEntry(entry);
        else if (inserted > 0) entry.stack.m_41774_(inserted);
        finishTake(sp, bag);
        if (inserted == 0) BlockedTransferPacket.send(sp, BlockedTransferPacket.Source.BAG, -1, sx, sy);
        return inserted > 0;
    }

    /** Забрать всё, пока влезает; не влезшее остаётся в сумке. */
    public static int takeAll(ServerPlayer sp, LootBagEntity bag) {
        if (sp.m_20280_(bag) > 36.0D) {
            bag.sendSyncTo(sp);
            return 0;
        }
        List<LootBagEntity.Entry> sorted = new ArrayList<>(bag.getEntries());
        // Sorting by y and then x places entries in row order, so earlier bag rows claim free grid
        // space first.
        sorted.sort(Comparator.comparingInt((LootBagEntity.Entry en) -> en.y).thenComparingInt(en -> en.x));
        int taken = 0;
        for (LootBagEntity.Entry e : sorted) {
            if (e.stack.m_41619_()) continue;
            // The loop continues after a partial fit, so later entries may still find room.
            int inserted = insertIntoGear(sp, e.stack, -1, -1, false);
            if (inserted >= e.stack.m_41613_()) bag.removeEntry(e);
            else if (inserted > 0) e.stack.m_41774_(inserted);
            taken += inserted;
        }
        finishTake(sp, bag);
        return taken;
    }

    private static void finishTake(ServerPlayer sp, LootBagEntity bag) {
        // An emptied bag is discarded with m_146870_ and the client is told its id and owner name.
        // Otherwise the remaining contents are resent.
        if (bag.isEmpty()) {
            bag.m_146870_();
            SyncLootBagPacket.sendRemoved(sp, bag.m_19879_(), bag.getOwnerName());
        } else bag.sendSyncTo(sp);
        syncGear(sp);
    }

    // --- вспомогательное ---

    private static int insertIntoGear(ServerPlayer sp, ItemStack stack, int tx, int ty, boolean rot) {
        return insertIntoGear(sp, stack, tx, ty, rot, false);
    }

    /**
     * Returns how many items entered the grid, or 0 without the capability. The result sits in a
     * one-element array because the lambda cannot assign a local.
     */
    private static int insertIntoGear(ServerPlayer sp, ItemStack stack, int tx, int ty, boolean rot, boolean explicitCount) {
        final int total = stack.m_41613_();
        final int[] inserted = {0};
        sp.getCapability(GearCapability.GEAR).ifPresent(cap -> {
            ItemStack clean = ItemIdentity.withoutTransportTags(stack);
            boolean pinned = stack.m_41783_() != null && stack.m_41783_().m_128471_("hdwsPin");
            int before = cap.getGrid().getItems().size();
            // An explicit cell uses insertAt with rotation 1 or 0, while exactly (-1, -1) uses
            // addItem. Any other negative pair inserts nothing.
            if (tx >= 0 && ty >= 0) {
                inserted[0] = cap.getGrid().insertAt(clean, tx, ty, rot ? 1 : 0, explicitCount);
            } else if (tx == -1 && ty == -1) {
                ItemStack remaining = cap.getGrid().addItem(clean);
                // Example: with a total of 16 and 5 returned by addItem, 11 were inserted.
                inserted[0] = total - remaining.m_41613_();
            }
            // The pin flag is set on each grid entry at an index at or beyond the size recorded
            // before insertion.
            for (int i = before; i < cap.getGrid().getItems().size(); i++) cap.getGrid().getItems().get(i).setPinned(pinned);
            // The counter is bumped even when nothing was inserted.
            cap.moveRevision += 1L;
        });
        return inserted[0];
    }
}
