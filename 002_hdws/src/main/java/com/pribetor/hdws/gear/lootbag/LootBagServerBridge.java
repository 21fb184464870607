package com.pribetor.hdws.gear.lootbag;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.network.SyncLootBagPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SyncGearPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Серверные операции сумки лута: геометрия клетки, выгрузка Gear при смерти, взятие.
 */
public final class LootBagServerBridge {
    private LootBagServerBridge() {}

    /** Клеточный размер предмета: {@code {ширина, высота}}. */
    public static int[] cellSize(ItemStack stack) {
        GridItemProperties.Size s = GridItemProperties.get(stack);
        return new int[]{s.width(), s.height()};
    }

    /**
     * Шлёт клиенту полный снимок GearInventoryData (SyncGearPacket). Зовём после серверного
     * изменения Gear, чтобы клиент сразу видел актуальную сетку.
     */
    public static void syncGear(ServerPlayer sp) {
        sp.getCapability(GearCapability.GEAR).ifPresent(cap -> {
            GearInventoryData d = (GearInventoryData) cap;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new SyncGearPacket(d.serializeNBT()));
        });
    }

    /**
     * Выгружает инвентарь Gear в {@code out} и чистит его — вызывается при смерти игрока
     * (см. {@link LootBagDeathHandler}). Порядок: сетка, слоты обвеса, плиты.
     * Закреплённые стаки помечаются NBT-меткой {@code hdwsPin}; боевое состояние сбрасывается.
     */
    public static void collectAndClearGear(Player player, List<ItemStack> out) {
        player.getCapability(GearCapability.GEAR).ifPresent(cap -> {
            GearInventoryData d = (GearInventoryData) cap;
            // Сетка: копии стаков, закреплённые помечаем hdwsPin.
            for (GridStack gs : new ArrayList<>(d.getGrid().getItems())) {
                ItemStack s = gs.getStack();
                if (s.m_41619_()) continue;
                ItemStack copy = s.m_41777_();
                // The pin survives the trip through the bag as this tag and is restored in step 3
                // of insertIntoGear.
                if (gs.isPinned()) copy.m_41784_().m_128379_("hdwsPin", true);
                out.add(copy);
            }
            // Слоты обвеса — отдельные стаки, закреплённые тоже помечаем hdwsPin.
            for (GearSlot slot : GearSlot.values()) {
                // Слоты плит только очищаем — плиты забираются ниже через PlateArmorBridge.
                if (slot == GearSlot.PLATE_1 || slot == GearSlot.PLATE_2) {
                    // Plate slots are not copied into out, because the plates are returned by
                    // extractPlate below and would otherwise appear twice.
                    d.setSlot(slot, ItemStack.f_41583_);
                    continue;
                }
                ItemStack s = d.getSlot(slot);
                if (!s.m_41619_()) {
                    ItemStack copy = s.m_41777_();
                    if (d.isSlotPinned(slot)) copy.m_41784_().m_128379_("hdwsPin", true);
                    out.add(copy);
                }
                // Every non-plate slot is emptied, whether or not it held a stack.
                d.setSlot(slot, ItemStack.f_41583_);
            }
            d.getGrid().getItems().clear();
            // Плиты: сперва отменяем незавершённую установку, затем извлекаем установленную плиту.
            for (int ch = 0; ch < 2; ch++) {
                ItemStack staged = PlateArmorBridge.cancelStaging(d, ch);
                if (!staged.m_41619_()) out.add(staged.m_41777_());
                ItemStack exported = PlateArmorBridge.extractPlate(player, ch);
                if (!exported.m_41619_()) out.add(exported.m_41777_());
            }
            // Боевое состояние относится к одной жизни — сбрасываем.
            d.activeWeaponSlot = 1;
            Arrays.fill(d.slotCooldowns, 0);
            Arrays.fill(d.maxSlotCooldowns, 0);
            Arrays.fill(d.plateCooldowns, 0);
            Arrays.fill(d.plateMaxCooldowns, 0);
            d.pendingQuickUseActive = false;
            d.pendingAutoUseActive = false;
            d.plateCapacity = 0;
            d.refitInspectActive = false;
        });
    }

    /**
     * Переносит стак из клетки (entryX, entryY) сумки в сетку Gear игрока.
     * (tx, ty) &lt; 0 — авто-укладка. Возвращает true, если вставлена хотя бы одна единица.
     * Опустевшая сумка удаляется.
     */
    public static boolean takeItem(ServerPlayer sp, LootBagEntity bag, int entryX, int entryY,
                                   int tx, int ty, boolean rotated) {
        // When out of reach, both the bag and Gear are resent so the client view matches the
        // server again.
        if (sp.m_20280_(bag) > LootBagConfig.TAKE_REACH_SQR) {
            bag.sendSyncTo(sp);                                  // слишком далеко — пересинхронизируем клиента
            syncGear(sp);
            return false;
        }
        LootBagEntity.Entry e = bag.entryAt(entryX, entryY);
        // Stale coordinates or an already empty entry. Gear was not changed, so only the bag is
        // resent.
        if (e == null || e.stack.m_41619_()) {
            bag.sendSyncTo(sp);                                  // записи уже нет — пересинхронизируем
            return false;
        }
        int inserted = insertIntoGear(sp, e.stack, tx, ty, rotated);
        // A full insert removes the entry, and a partial one shrinks it. For example, 40 of 64
        // leaves 24 in the bag, while 0 leaves the entry as it was.
        if (inserted >= e.stack.m_41613_()) {
            bag.removeEntry(e);
        } else if (inserted > 0) {
            e.stack.m_41774_(inserted);
        }
        // Runs even when nothing was inserted, so the client is always resynced.
        finishTake(sp, bag);
        return inserted > 0;
    }

    /** «Забрать всё» — построчно сверху вниз, авто-укладка. Возвращает число вставленных единиц. */
    public static int takeAll(ServerPlayer sp, LootBagEntity bag) {
        if (sp.m_20280_(bag) > LootBagConfig.TAKE_REACH_SQR) {
            bag.sendSyncTo(sp);
            return 0;
        }
        // Works on a copy because removeEntry changes the bag's entries during the loop.
        List<LootBagEntity.Entry> sorted = new ArrayList<>(bag.getEntries());
        // Top row first, left to right. When the grid fills up, the lower entries stay in the bag.
        sorted.sort(Comparator.<LootBagEntity.Entry>comparingInt(x -> x.y).thenComparingInt(x -> x.x));
        int taken = 0;
        for (LootBagEntity.Entry e : sorted) {
            if (e.stack.m_41619_()) continue;
            int inserted = insertIntoGear(sp, e.stack, -1, -1, false);
            if (inserted >= e.stack.m_41613_()) bag.removeEntry(e);
            else if (inserted > 0) e.stack.m_41774_(inserted);
            taken += inserted;
        }
        finishTake(sp, bag);
        return taken;
    }

    private static void finishTake(ServerPlayer sp, LootBagEntity bag) {
        if (bag.isEmpty()) {
            bag.m_146870_();
            SyncLootBagPacket.sendRemoved(sp, bag.m_19879_(), bag.getOwnerName());
        } else {
            // Gear is synced in both branches, after the bag update or removal.
            bag.sendSyncTo(sp);
        }
        syncGear(sp);
    }

    /**
     * Кладёт стак в сетку Gear игрока: сперва в заданную клетку с заданным поворотом
     * (если (tx, ty) &gt;= 0 и место свободно), иначе — авто-укладкой.
     * Возвращает число реально вставленных единиц.
     */
    private static int insertIntoGear(ServerPlayer sp, ItemStack stack, int tx, int ty, boolean rotated) {
        int total = stack.m_41613_();
        final int[] inserted = {0};
        sp.getCapability(GearCapability.GEAR).ifPresent(cap -> {
            GearInventoryData d = (GearInventoryData) cap;
            // 1) точная клетка, если (tx,ty)>=0 и место свободно
            if (tx >= 0 && ty >= 0) {
                // The whole stack is placed as a copy, and rotated maps to 1.
                GridStack gs = new GridStack(stack.m_41777_(), tx, ty, rotated ? 1 : 0);
                if (d.getGrid().canPlace(tx, ty, gs.getWidth(), gs.getHeight(), null)) {
                    d.getGrid().add(gs);
                    // Exact placement is all or nothing: either every unit goes in or it falls
                    // through to auto-placement.
                    inserted[0] = total;
                    // Auto-placement below is skipped; step 3 still restores the pin from hdwsPin.
                }
                // иначе — авто-укладка ниже
            }
            // 2) авто-укладка; остаток остаётся в сумке
            if (inserted[0] == 0) {
                ItemStack remaining = d.getGrid().addItem(stack.m_41777_());
                // For example, if 64 units are offered and 16 come back, 48 count as inserted.
                inserted[0] = total - remaining.m_41613_();
            }
            // 3) восстанавливаем закрепление по метке hdwsPin и снимаем метку
            for (GridStack gs : d.getGrid().getItems()) {
                ItemStack s = gs.getStack();
                CompoundTag t = s.m_41783_();
                if (t != null && t.m_128441_("hdwsPin")) {
                    gs.setPinned(t.m_128471_("hdwsPin"));
                    t.m_128473_("hdwsPin");
                    if (t.m_128456_()) s.m_41751_(null);
                }
            }
        });
        return inserted[0];
    }
}
