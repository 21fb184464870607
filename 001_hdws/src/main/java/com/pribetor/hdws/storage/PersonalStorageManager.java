/*
 * Handles, on the server, a player's personal storage grid for each zone: opening it, upgrades,
 * renaming and sorting tabs, splitting and deleting stored stacks, moves inside storage, and
 * transfers to and from the gear grid and equipment slots. Most public entry points first call
 * canAccess, which requires the player to stand in a zone whose storageKey equals the requested
 * key. They then change PersonalStorageData, and GearInventoryData for cross transfers. Most paths
 * end with send, which pushes the whole storage state to the client, and syncGearAck when gear may
 * have changed. Rejected requests still resend state, so the client view snaps back to the
 * server's. Items occupy w×h rectangles inside a cols × rows grid per tab. Rotation bit 0 swaps
 * width and height, and bit 1 is carried along unchanged.
 */
package com.pribetor.hdws.storage;

import com.pribetor.hdws.config.EquipDelays;
import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.config.StackSizeNormalizer;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.SlotRules;
import com.pribetor.hdws.gear.network.SyncPersonalStoragePacket;
import com.pribetor.hdws.gear.trash.DeletedItemsStore;
import com.pribetor.hdws.network.BlockedTransferPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.SyncGearPacket;
import com.pribetor.hdws.zone.ZoneRegistry;
import com.pribetor.hdws.zone.ZoneStorageBlockEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Static entry points only; the private constructor blocks instances, and all state lives in the
 * player capabilities.
 */
public final class PersonalStorageManager {

    private PersonalStorageManager() {}

    /**
     * Returns null while the player has no PersonalStorageCap capability, so every caller
     * null-checks the result before use.
     */
    public static PersonalStorageData get(ServerPlayer player) {
        return player.getCapability(PersonalStorageCap.CAP).orElse(null);
    }

    /**
     * Does nothing unless the player is currently inside a storage zone; otherwise opens the
     * storage keyed by that zone.
     */
    public static void openFromButton(ServerPlayer player) {
        if (player == null) return;
        ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
        if (zone == null) return;
        open(player, zone);
    }

    /**
     * Fetches the zone's storage key before ensureStorage sizes that storage to the zone's
     * columns, rows and tabs.
     */
    public static void open(ServerPlayer player, ZoneStorageBlockEntity zone) {
        PersonalStorageData data = get(player);
        if (data == null) return;
        String key = zone.storageKey();
        // Создаст хранилище под выбранную в зоне сетку.
        if (!data.ensureStorage(key, zone.storageCols(), zone.storageRows(), zone.storageTabs())) {
            // ensureStorage returned false, meaning the stored items do not fit this zone's grid,
            // so the player gets a chat message and no window opens.
            player.m_213846_(Component.m_237113_("Это хранилище слишком мало для сохранённых предметов. Откройте более вместительный склад."));
            return;
        }
        // The true flag marks this packet as an open request, unlike the plain resyncs sent
        // elsewhere with false.
        send(player, data, key, true);
    }

    /** Применить улучшение хранилища из клетки сетки инвентаря. */
    public static void applyUpgradeFromGrid(ServerPlayer player, int gridX, int gridY) {
        if (player == null) return;
        GearInventoryData gear = player.getCapability(GearCapability.GEAR).orElse(null);
        if (gear == null) return;
        GridStack gs = gear.getGrid().getStackAt(gridX, gridY);
        if (gs == null) return;
        ItemStack stack = gs.getStack();
        if (!(stack.m_41720_() instanceof StorageUpgradeItem up)) return;
        if (!applyUpgrade(player, up.getBonus())) return;
        // The sound plays only after applyUpgrade reports at least one tab added.
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.7f, 1.5f);
        // One item is consumed only when the m_150110_().f_35937_ flag is false; once the count
        // reaches zero the GridStack is dropped from the grid list so no empty entry remains.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
            if (stack.m_41613_() <= 0) gear.getGrid().getItems().remove(gs);
        }
        SyncGearPacket.sendTo(player);
    }

    /**
     * Разблокирует ещё вкладки.
     * @return true, если хоть одна вкладка добавлена.
     */
    public static boolean applyUpgrade(ServerPlayer player, int tabs) {
        PersonalStorageData data = get(player);
        if (data == null) return false;          // capability ещё не появилась
        boolean added = data.addUpgrade(tabs);
        if (added) {
            player.m_213846_(Component.m_237110_(
                    tabs < 0 ? "msg.hdws.storage_upgrade_all" : "msg.hdws.storage_upgrade",
                    data.unlockedTabs(), PersonalStorageData.TABS));
            // Если игрок как раз в зоне хранилища — сразу пересинхронизировать окно.
            ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
            // Resends only when the zone the player stands in already has a storage created under
            // its key, so no storage is created here as a side effect.
            if (zone != null && data.storageKeys().contains(zone.storageKey())) {
                syncExisting(player, zone.storageKey());
            }
        }
        return added;
    }

    /** Отразить экипировку на игрока (если активный слот не на кулдауне) и отправить её с новой ревизией. */
    private static void syncGearAck(ServerPlayer player, GearInventoryData gear) {
        if (gear == null) return;
        if (gear.slotCooldowns[gear.activeWeaponSlot] <= 0) {
            GearEvents.mirrorGearToPlayer(player, gear);
        }
        // The revision is raised before every gear packet, so each acknowledgement sent by this
        // helper carries a new moveRevision.
        gear.moveRevision++;
        SyncGearPacket.sendTo(player);
    }

    /** Переименовать вкладку хранилища. */
    public static void renameTab(ServerPlayer player, String storageKey, int tab, String name) {
        if (player == null || storageKey == null) return;
        if (!canAccess(player, storageKey)) return;
        PersonalStorageData data = get(player);
        if (data == null) return;
        // The returned geometry is discarded; the call runs before the canDeposit check.
        data.geometry(storageKey);
        if (!data.canDeposit(storageKey, tab)) return;
        // A null name becomes empty. The regex strips each "§" plus the following character, then
        // whitespace is trimmed, so "§aAmmo §r " becomes "Ammo".
        String clean = name == null ? "" : name.replaceAll("§.", "").trim();
        // Names are cut to 24 characters after cleaning.
        if (clean.length() > 24) clean = clean.substring(0, 24);
        data.setTabName(storageKey, tab, clean);
        send(player, data, storageKey, false);
    }

    /** Автосортировка вкладки: слить одинаковые стаки и упаковать сверху слева (по размеру, убыванию). */
    public static void sortTab(ServerPlayer player, String storageKey, int tab) {
        if (player == null || storageKey == null) return;
        if (!canAccess(player, storageKey)) return;
        PersonalStorageData data = get(player);
        if (data == null) return;
        int[] geo = data.geometry(storageKey);
        int cols = geo[0], rows = geo[1];
        if (!data.canDeposit(storageKey, tab)) return;
        // Stack sizes are normalised before merging, so the caps used by storageMax apply to
        // counts that have already been adjusted.
        StackSizeNormalizer.normalizePersonalStorage(player);
        List<PersonalStorageData.StoredItem> all = data.items(storageKey);
        List<PersonalStorageData.StoredItem> mine = new ArrayList<>();
        // Works on a separate list of this tab's non-empty items; the StoredItem objects are
        // shared with data, so count changes affect the storage directly.
        for (PersonalStorageData.StoredItem s : all) if (s.tab == tab && !s.stack.m_41619_()) mine.add(s);
        if (mine.isEmpty()) {
            send(player, data, storageKey, false);
            return;
        }

        // Quadratic pass: each earlier item pulls from every later matching item until it reaches
        // storageMax. With a cap of 64, stacks of 40, 50 and 30 become 64, 26 and 30 after the
        // first target, then 64, 56 and 0.
        for (int i = 0; i < mine.size(); i++) {
            PersonalStorageData.StoredItem target = mine.get(i);
            if (target.stack.m_41619_()) continue;
            for (int j = i + 1; j < mine.size(); j++) {
                PersonalStorageData.StoredItem source = mine.get(j);
                if (source.stack.m_41619_() || !ItemStack.m_150942_(target.stack, source.stack)) continue;
                int move = Math.min(storageMax(target.stack) - target.stack.m_41613_(), source.stack.m_41613_());
                // move is zero or less once the target is full; the source is left as it is for
                // later targets.
                if (move <= 0) continue;
                target.stack.m_41769_(move);
                source.stack.m_41774_(move);
            }
        }
        // Drops the stacks the merge emptied from the real storage list, then rebuilds this tab's
        // list from what remains.
        all.removeIf(s -> s.tab == tab && s.stack.m_41619_());
        mine.clear();
        for (PersonalStorageData.StoredItem s : all) if (s.tab == tab && !s.stack.m_41619_()) mine.add(s);

        // Order: larger area first; for equal area the longer long side; then the longer short
        // side; then display name ignoring case. A 2×3 (area 6) comes before a 2×2, and a 1×4
        // before a 2×2.
        mine.sort((a, b) -> {
            GridItemProperties.Size sa = GridItemProperties.get(a.stack);
            GridItemProperties.Size sb = GridItemProperties.get(b.stack);
            int area = Integer.compare(sb.width() * sb.height(), sa.width() * sa.height());
            if (area != 0) return area;
            int longSide = Integer.compare(Math.max(sb.width(), sb.height()), Math.max(sa.width(), sa.height()));
            if (longSide != 0) return longSide; // при равной площади — длинные сначала
            int shortSide = Integer.compare(Math.min(sb.width(), sb.height()),
                    Math.min(sa.width(), sa.height()));
            if (shortSide != 0) return shortSide;
            return a.stack.m_41786_().getString()
                    .compareToIgnoreCase(b.stack.m_41786_().getString());
        });
        // Occupancy map indexed [row][column], filled only by this run's planned placements.
        boolean[][] occ = new boolean[rows][cols];
        List<StorageSortPlacement> placements = new ArrayList<>();
        for (PersonalStorageData.StoredItem item : mine) {
            StorageSortPlacement placement = findStorageSortPlacement(occ, item, cols, rows);
            // If any item cannot be placed, the method resends and returns without moving
            // anything; counts merged in the first stage stay merged.
            if (placement == null) {
                send(player, data, storageKey, false);
                return;
            }
            occupy(occ, placement.x, placement.y, placement.w, placement.h);
            placements.add(placement);
        }
        // Positions are applied only after all placements are known, so a failed plan leaves the
        // old layout in place.
        for (StorageSortPlacement placement : placements) {
            data.move(placement.item, tab, placement.x, placement.y, placement.rotation);
        }
        send(player, data, storageKey, false);
    }

    /** Область (x,y,w,h) свободна в occ и в границах (cols × rows). */
    private static boolean free(boolean[][] o, int x, int y, int w, int h) {
        if (y + h > o.length || x + w > o[0].length) return false;
        for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) if (o[y + r][x + c]) return false;
        return true;
    }

    /**
     * Marks the rectangle as used; callers must have checked it with free first, because no bounds
     * check is done here.
     */
    private static void occupy(boolean[][] o, int x, int y, int w, int h) {
        for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) o[y + r][x + c] = true;
    }

    /**
     * One planned slot from the sort. w and h are already swapped for the chosen rotation, and
     * rotation is the final value passed to data.move.
     */
    private static final class StorageSortPlacement {
        final PersonalStorageData.StoredItem item;
        final int x, y, w, h, rotation;
        private StorageSortPlacement(PersonalStorageData.StoredItem item,
                                     int x, int y, int w, int h, int rotation) {
            this.item = item;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.rotation = rotation;
        }
    }

    /**
     * Лучшая клетка для предмета: сначала наименьший нижний край, затем выше
     * и левее; при равенстве — текущая ориентация предмета.
     */
    @Nullable
    private static StorageSortPlacement findStorageSortPlacement(
            boolean[][] occupied, PersonalStorageData.StoredItem item,
            int cols, int rows) {
        GridItemProperties.Size size = GridItemProperties.get(item.stack);
        // Sizes below 1 are treated as 1, so every item claims at least one cell.
        int sourceW = Math.max(1, size.width());
        int sourceH = Math.max(1, size.height());
        // Bit 1 of the rotation is kept from the stored item and only bit 0 is chosen here.
        int keptMirror = item.rot & 2;
        int preferredParity = item.rot & 1;

        StorageSortPlacement best = null;
        long bestScore = Long.MAX_VALUE;
        for (int attempt = 0; attempt < 2; attempt++) {
            int parity = preferredParity ^ attempt;
            int w = parity != 0 ? sourceH : sourceW;
            int h = parity != 0 ? sourceW : sourceH;
            // An orientation that cannot fit the grid at all is skipped; if neither fits, null is
            // returned.
            if (w > cols || h > rows) continue;
            for (int y = 0; y <= rows - h; y++) {
                for (int x = 0; x <= cols - w; x++) {
                    if (!free(occupied, x, y, w, h)) continue;
                    // The bottom edge is weighted most heavily, so a lower bottom always beats any
                    // difference in row or column for grids of the usual small size.
                    long score = (y + h) * 1_000_000L
                            + y * 10_000L + x * 10L + attempt;
                    if (score < bestScore) {
                        bestScore = score;
                        best = new StorageSortPlacement(item, x, y, w, h,
                                keptMirror | parity);
                    }
                }
            }
        }
        return best;
    }

    /** Свободна ли область, кроме двух конкретных предметов (для обмена местами). */
    private static boolean areaFreeEx(PersonalStorageData data, String key, int tab, int x, int y,
                                      int w, int h, PersonalStorageData.StoredItem a, PersonalStorageData.StoredItem b) {
        for (PersonalStorageData.StoredItem s : data.items(key)) {
            if (s == a || s == b) continue;
            if (s.tab != tab) continue;
            // Two rectangles overlap when each one starts before the other ends on both axes;
            // rectangles that only touch edges do not count.
            if (x < s.x + s.w && x + w > s.x && y < s.y + s.h && y + h > s.y) return false;
        }
        return true;
    }

    /** Подходит ли предмет для указанного слота экипировки. */
    private static boolean slotAcceptsMirror(GearSlot slot, ItemStack st) {
        if (st.m_41619_()) return false;
        return switch (slot) {
            case HELMET -> st.m_41720_() instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.HEAD;
            case CHESTPLATE -> st.m_41720_() instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.CHEST;
            case LEGGINGS -> st.m_41720_() instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.LEGS;
            case BOOTS -> st.m_41720_() instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.FEET;
            case GRENADE -> SlotRules.isGrenadeLike(st);
            case MAIN_WEAPON, SECONDARY_WEAPON, KNIFE -> SlotRules.fitsWeaponSlot(slot, st);
            default -> false;
        };
    }

    /** Ванильный слот брони для слота экипировки. */
    @Nullable
    private static EquipmentSlot vanillaSlotOf(GearSlot slot) {
        return switch (slot) {
            case HELMET -> EquipmentSlot.HEAD;
            case CHESTPLATE -> EquipmentSlot.CHEST;
            case LEGGINGS -> EquipmentSlot.LEGS;
            case BOOTS -> EquipmentSlot.FEET;
            default -> null;
        };
    }

    /** Сделать оружейный слот активным, выставить кулдаун экипировки и очистить ванильную руку. */
    private static void weaponToSlotCooldown(GearInventoryData gear, ServerPlayer player,
                                             GearSlot slot, ItemStack weapon) {
        int restoreSlot = switch (slot) {
            case MAIN_WEAPON -> 1;
            case SECONDARY_WEAPON -> 2;
            case KNIFE -> 3;
            case GRENADE -> 4;
            default -> -1;
        };
        if (restoreSlot == -1) return;
        gear.activeWeaponSlot = restoreSlot;
        // Both the current cooldown and its max are set to the weapon's equip delay.
        int delay = EquipDelays.getEquipDelayTicks(weapon);
        gear.slotCooldowns[restoreSlot] = delay;
        gear.maxSlotCooldowns[restoreSlot] = delay;
        // Clears element 0 of the player's m_150109_().f_35974_ list.
        player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
    }

    /**
     * Convenience overload: whole-stack move, no bulk transfer, no selected amount.
     */
    public static void handleTake(ServerPlayer player, String key, int sTab, int sX, int sY,
                                  int dTab, int dX, int dY, int rotation) {
        handleTake(player, key, sTab, sX, sY, dTab, dX, dY, rotation, false, false);
    }

    /**
     * Passes a selected amount of 0, which only matters when split is true.
     */
    public static void handleTake(ServerPlayer player, String key, int sTab, int sX, int sY,
                                  int dTab, int dX, int dY, int rotation,
                                  boolean split, boolean bulk) {
        handleTake(player, key, sTab, sX, sY, dTab, dX, dY, rotation, split, bulk, 0);
    }

    /**
     * dTab of 0 or more targets a storage tab; dTab -1 targets the gear grid; any other negative
     * value is rejected. split moves selectedAmount, and bulk pulls every matching stack into the
     * gear grid.
     */
    public static void handleTake(ServerPlayer player, String key, int sTab, int sX, int sY,
                                  int dTab, int dX, int dY, int rotation,
                                  boolean split, boolean bulk, int selectedAmount) {
        if (player == null || key == null) return;
        if (!canAccess(player, key)) return;
        PersonalStorageData data = get(player);
        if (data == null) return;
        // gear may be null; storage-only paths still run without it.
        GearInventoryData gear = player.getCapability(GearCapability.GEAR).orElse(null);

        PersonalStorageData.StoredItem it = data.find(key, sTab, sX, sY);
        // A missing item or a tab that forbids withdrawal resends storage, and also acks gear when
        // the target was the gear side, so both client views roll back.
        if (it == null || !data.canWithdraw(key, sTab)) {
            send(player, data, key, false);
            if (dTab < 0) syncGearAck(player, gear);
            return;
        }
        // floorMod keeps the requested rotation in 0..3, so -1 becomes 3.
        int rot = positiveMod(rotation, 4);
        // it.w and it.h are the current footprint. They are swapped only when the requested parity
        // differs from the stored one: a 1×3 stored at rot 0 and requested at rot 1 becomes 3×1.
        boolean swap = ((rot & 1) != 0) != (positiveMod(it.rot, 2) != 0);
        int w = swap ? it.h : it.w;
        int h = swap ? it.w : it.h;
        // Bulk moves only toward the gear grid. It matches by a copy of the clicked stack and
        // sends a blocked notice when nothing moved.
        if (bulk) {
            int moved = 0;
            if (dTab == -1 && gear != null) {
                moved = transferMatchingToGear(data, key, it.stack.m_41777_(), gear.getGrid());
            }
            if (moved == 0) BlockedTransferPacket.send(player,
                    BlockedTransferPacket.Source.STORAGE, sTab, sX, sY);
            send(player, data, key, false);
            syncGearAck(player, gear);
            return;
        }
        if (split && dTab >= 0) {
            int moved = 0;
            // Blocks dropping a split part onto cells the source itself occupies, comparing the
            // new footprint with the source's current rectangle.
            boolean sameSource = sTab == dTab
                    && dX < it.x + it.w
                    && dX + w > it.x
                    && dY < it.y + it.h
                    && dY + h > it.y;
            // The split amount must pass StackSizeManager against the storage cap. Only what
            // insertAt accepted is taken from the source, which is removed once emptied.
            if (data.canDeposit(key, dTab) && !sameSource
                    && StackSizeManager.validSelectedAmount(it.stack, selectedAmount, storageMax(it.stack))) {
                moved = data.insertAt(key, it.stack.m_255036_(selectedAmount), dTab, dX, dY, rot, true);
                it.stack.m_41774_(moved);
                if (it.stack.m_41619_()) data.remove(key, it);
            }
            if (moved == 0) BlockedTransferPacket.send(player,
                    BlockedTransferPacket.Source.STORAGE, sTab, sX, sY);
            send(player, data, key, false);
            return;
        }
        // Whole-stack move inside storage; the long casts keep dX + w from wrapping on very large
        // coordinates.
        if (dTab >= 0) {
            // Перемещение внутри хранилища.
            int cols = geoCols(data, key), rows = geoRows(data, key);
            // неверная цель — только пересинхронизировать
            if (!data.canDeposit(key, dTab)
                    || dX < 0 || dY < 0
                    || (long) dX + w > cols || (long) dY + h > rows) {
                send(player, data, key, false); return;
            }
            // When the target is occupied, the move is only valid if exactly one other item on
            // that tab overlaps it; zero or several overlaps cancel it.
            if (!data.areaFree(key, dTab, dX, dY, w, h, it)) {
                java.util.List<PersonalStorageData.StoredItem> overl = new java.util.ArrayList<>();
                for (PersonalStorageData.StoredItem s : data.items(key)) {
                    if (s == it || s.tab != dTab) continue;
                    if (dX < s.x + s.w && dX + w > s.x && dY < s.y + s.h && dY + h > s.y) overl.add(s);
                }
                if (overl.size() != 1) { send(player, data, key, false); return; }
                PersonalStorageData.StoredItem tgt = overl.get(0);
                // Stacks that m_150942_ matches merge up to the target's cap. With a target at 50
                // of 64 and 20 incoming, 14 move and 6 stay at the old spot.
                if (ItemStack.m_150942_(it.stack, tgt.stack)
                        && tgt.stack.m_41613_() < storageMax(tgt.stack)) {
                    int space = storageMax(tgt.stack) - tgt.stack.m_41613_();
                    int t = Math.min(it.stack.m_41613_(), space);
                    tgt.stack.m_41769_(t); it.stack.m_41774_(t);
                    if (it.stack.m_41619_()) data.remove(key, it);
                } else {
                    // An exchange also puts the target onto the source tab, so that tab must
                    // accept deposits too.
                    if (!data.canDeposit(key, sTab)) { send(player, data, key, false); return; }
                    GridItemProperties.Size ts = GridItemProperties.get(tgt.stack);
                    boolean okExc = false;
                    // Tries the target's current parity, then the flipped one. The target must fit
                    // at the source cell, the moving item must fit at the destination, ignoring
                    // both items, and on one tab the two new rectangles must not overlap.
                    for (int rr = 0; rr <= 1 && !okExc; rr++) {
                        int tr = tgt.rot % 2 ^ rr;
                        int tw = tr != 0 ? ts.height() : ts.width(), th = tr != 0 ? ts.width() : ts.height();
                        if (sTab < 0 || sX < 0 || sY < 0 || (long) sX + tw > cols || (long) sY + th > rows) continue;
                        if (!areaFreeEx(data, key, sTab, sX, sY, tw, th, it, tgt)) continue;
                        if (!areaFreeEx(data, key, dTab, dX, dY, w, h, it, tgt)) continue;
                        if (sTab == dTab && GridInventory.rectsOverlap(sX, sY, tw, th, dX, dY, w, h)) continue;
                        // The target keeps its bit 1 and takes the chosen parity; the moving item
                        // takes the requested rotation.
                        data.move(tgt, sTab, sX, sY, (tgt.rot & 2) | tr);
                        data.move(it, dTab, dX, dY, rot);
                        okExc = true;
                    }
                    if (!okExc) { send(player, data, key, false); return; }
                }
            } else {
                // Free destination: a plain move with the new rotation.
                data.move(it, dTab, dX, dY, rot);
            }
        } else {
            // Перенос в сетку инвентаря.
            if (gear == null) {
                send(player, data, key, false);
                return;
            }
            // Only dTab -1 reaches the gear grid; transferToGear returning 0 also counts as
            // blocked and rolls both views back.
            if (dTab != -1 || transferToGear(data, key, it, gear.getGrid(), dX, dY, rot, split, selectedAmount) == 0) {
                BlockedTransferPacket.send(player, BlockedTransferPacket.Source.STORAGE, sTab, sX, sY);
                send(player, data, key, false);
                syncGearAck(player, gear);
                return;
            }
        }
        send(player, data, key, false);
        if (dTab < 0) syncGearAck(player, gear);
    }

    /**
     * geometry returns {cols, rows, tab count}; these helpers pick one entry each.
     */
    private static int geoCols(PersonalStorageData d, String k) { return d.geometry(k)[0]; }
    private static int geoRows(PersonalStorageData d, String k) { return d.geometry(k)[1]; }
    private static int geoTabCount(PersonalStorageData d, String k) { return d.geometry(k)[2]; }

    /**
     * Convenience overload: whole-stack deposit with no bulk transfer.
     */
    public static void handleDeposit(ServerPlayer player, String key, int dTab, int dX, int dY,
                                     int rotation, String locationName, int sX, int sY) {
        handleDeposit(player, key, dTab, dX, dY, rotation, locationName, sX, sY, false, false);
    }

    /**
     * Passes a selected amount of 0 for the non-split case.
     */
    public static void handleDeposit(ServerPlayer player, String key, int dTab, int dX, int dY,
                                     int rotation, String locationName, int sX, int sY,
                                     boolean split, boolean bulk) {
        handleDeposit(player, key, dTab, dX, dY, rotation, locationName, sX, sY, split, bulk, 0);
    }

    /**
     * locationName names a MoveGearItemPacket.Location: GRID reads the gear grid cell (sX, sY),
     * and the other names read equipment slots. An unknown name returns without any resend.
     */
    public static void handleDeposit(ServerPlayer player, String key, int dTab, int dX, int dY,
                                     int rotation, String locationName, int sX, int sY,
                                     boolean split, boolean bulk, int selectedAmount) {
        if (player == null || key == null || locationName == null) return;
        if (!canAccess(player, key)) return;
        PersonalStorageData data = get(player);
        GearInventoryData gear = player.getCapability(GearCapability.GEAR).orElse(null);
        if (data == null || gear == null) return;
        int rot = positiveMod(rotation, 4);
        MoveGearItemPacket.Location src;
        try { src = MoveGearItemPacket.Location.valueOf(locationName); } catch (IllegalArgumentException e) { return; }

        ItemStack stack;
        GridStack gs = null;
        GearSlot slot = null;
        switch (src) {
            case GRID -> {
                gs = gear.getGrid().getStackAt(sX, sY);
                if (gs == null || gs.getStack().m_41619_()) { send(player, data, key, false); syncGearAck(player, gear); return; }
                stack = gs.getStack();
            }
            case MAIN_WEAPON -> {
                // The active main weapon (index 1) and secondary (index 2) cannot be deposited
                // while active; the request is only resynced.
                if (gear.activeWeaponSlot == 1) { send(player, data, key, false); syncGearAck(player, gear); return; }
                slot = GearSlot.MAIN_WEAPON; stack = gear.getSlot(slot);
            }
            case SECONDARY_WEAPON -> {
                if (gear.activeWeaponSlot == 2) { send(player, data, key, false); syncGearAck(player, gear); return; }
                slot = GearSlot.SECONDARY_WEAPON; stack = gear.getSlot(slot);
            }
            case KNIFE -> { slot = GearSlot.KNIFE; stack = gear.getSlot(slot); }
            case GRENADE -> { slot = GearSlot.GRENADE; stack = gear.getSlot(slot); }
            case HELMET -> { slot = GearSlot.HELMET; stack = gear.getSlot(slot); }
            case CHESTPLATE -> { slot = GearSlot.CHESTPLATE; stack = gear.getSlot(slot); }
            case LEGGINGS -> { slot = GearSlot.LEGGINGS; stack = gear.getSlot(slot); }
            case BOOTS -> { slot = GearSlot.BOOTS; stack = gear.getSlot(slot); }
            default -> { send(player, data, key, false); syncGearAck(player, gear); return; }
        }
        if (stack.m_41619_()) { send(player, data, key, false); syncGearAck(player, gear); return; }
        // Пока идёт быстрое использование или осмотр, перенос запрещён.
        if (gear.pendingQuickUseActive || gear.refitInspectActive) {
            send(player, data, key, false);
            syncGearAck(player, gear);
            return;
        }

        // вкладка закрыта для складывания — ничего не двигаем
        if (dTab >= 0 && dX >= 0 && dY >= 0 && !data.canDeposit(key, dTab)) {
            send(player, data, key, false);
            syncGearAck(player, gear);
            return;
        }
        // Bulk pulls every matching stack from the grid and from the non-active slots; the blocked
        // notice is sent only for grid sources.
        if (bulk) {
            int moved = transferMatchingToStorage(data, key, stack.m_41777_(), gear, dTab);
            if (moved == 0 && src == MoveGearItemPacket.Location.GRID)
                BlockedTransferPacket.send(player, BlockedTransferPacket.Source.GRID, -1, sX, sY);
            send(player, data, key, false);
            syncGearAck(player, gear);
            return;
        }
        // Цель занята: слить со стаком или обменять местами.
        if (!split && dTab >= 0 && dX >= 0 && dY >= 0 && !data.areaFree(key, dTab, dX, dY, rot % 2 != 0 ? GridItemProperties.get(stack).height() : GridItemProperties.get(stack).width(), rot % 2 != 0 ? GridItemProperties.get(stack).width() : GridItemProperties.get(stack).height(), null)) {
            int dropTab = dTab, px = dX, py = dY, drot = rot;
            int pw = (drot % 2 != 0) ? GridItemProperties.get(stack).height() : GridItemProperties.get(stack).width();
            int ph = (drot % 2 != 0) ? GridItemProperties.get(stack).width() : GridItemProperties.get(stack).height();
            // The target must lie inside the grid and its tab must accept deposits; px and py are
            // already known to be non-negative.
            if (!data.canDeposit(key, dropTab)
                    || (long) px + pw > geoCols(data, key)
                    || (long) py + ph > geoRows(data, key)) { send(player, data, key, false); syncGearAck(player, gear); return; }
            if (!data.areaFree(key, dropTab, px, py, pw, ph, null)) {
                java.util.List<PersonalStorageData.StoredItem> os = new java.util.ArrayList<>();
                for (PersonalStorageData.StoredItem s : data.items(key)) {
                    if (s.tab != dropTab) continue;
                    if (px < s.x + s.w && px + pw > s.x && py < s.y + s.h && py + ph > s.y) os.add(s);
                }
                // As in handleTake, exactly one overlapping item is required for a merge or an
                // exchange.
                if (os.size() != 1) { send(player, data, key, false); syncGearAck(player, gear); return; }
                PersonalStorageData.StoredItem tgt = os.get(0);
                // Merge into the single overlapping stack. Grid sources shrink in place, while
                // slot sources are copied, shrunk and written back through setSlot, with an empty
                // result stored as the empty stack.
                if (ItemStack.m_150942_(stack, tgt.stack)
                        && tgt.stack.m_41613_() < storageMax(tgt.stack)) {
                    int space = storageMax(tgt.stack) - tgt.stack.m_41613_();
                    int t = Math.min(stack.m_41613_(), space);
                    tgt.stack.m_41769_(t);
                    if (gs != null) {
                        gs.getStack().m_41774_(t);
                        if (gs.getStack().m_41619_()) gear.getGrid().getItems().remove(gs);
                    } else if (slot != null) {
                        ItemStack cur = gear.getSlot(slot).m_41777_();
                        cur.m_41774_(t); gear.setSlot(slot, cur.m_41619_() ? ItemStack.f_41583_ : cur);
                    }
                    send(player, data, key, false); syncGearAck(player, gear); return;
                }
                // The exchange is refused if the stored stack exceeds the inventory cap or the
                // incoming stack exceeds the storage cap, so neither side ends up over its limit.
                if (tgt.stack.m_41613_() > StackSizeManager.resolveInventory(tgt.stack)
                        || stack.m_41613_() > storageMax(stack)) {
                    send(player, data, key, false); syncGearAck(player, gear); return;
                }
                boolean relocated = false;
                // Grid exchange: the stored item is placed at the source cell (sX, sY), trying its
                // parity then the flipped one, ignoring the departing GridStack, and keeps its bit
                // 1.
                if (gs != null) {
                    GridItemProperties.Size ts = GridItemProperties.get(tgt.stack);
                    for (int rr = 0; rr <= 1 && !relocated; rr++) {
                        int tr = tgt.rot % 2 ^ rr;
                        int tw = tr != 0 ? ts.height() : ts.width(), th = tr != 0 ? ts.width() : ts.height();
                        if (gear.getGrid().canPlaceIgnoringTwo(sX, sY, tw, th, gs, null)) {
                            gear.getGrid().getItems().remove(gs);
                            gear.getGrid().getItems().add(new GridStack(tgt.stack.m_41777_(), sX, sY, (tgt.rot & 2) | tr));
                            data.remove(key, tgt); relocated = true;
                        }
                    }
                } else if (slot != null) {
                    // Slot exchange: the stored item must suit the slot. It is equipped unpinned,
                    // mirrored to the vanilla armor slot when one exists, and for weapon slots
                    // becomes active with an equip cooldown.
                    if (slotAcceptsMirror(slot, tgt.stack)) {
                        gear.setSlot(slot, tgt.stack.m_41777_());
                        gear.setSlotPinned(slot, false);
                        data.remove(key, tgt);
                        EquipmentSlot eq = vanillaSlotOf(slot);
                        if (eq != null) player.m_8061_(eq, tgt.stack.m_41777_());
                        weaponToSlotCooldown(gear, player, slot, tgt.stack);
                        relocated = true;
                    }
                }
                // Nothing has changed yet when relocation fails, so a resync is enough.
                if (!relocated) { send(player, data, key, false); syncGearAck(player, gear); return; }
                // A copy of the incoming stack is stored, because the slot path has already
                // replaced the slot contents.
                data.add(key, dropTab, px, py, pw, ph, drot, stack.m_41777_());
                // отразить экипировку на игрока, если активный слот не на кулдауне
                if (gear.slotCooldowns[gear.activeWeaponSlot] <= 0) GearEvents.mirrorGearToPlayer(player, gear);
                send(player, data, key, false); syncGearAck(player, gear); return;
            }
            // Free explicit cell and whole stack: the source is cleared and the stack is stored
            // directly without going through insertAt.
            if (gs != null) {
                gear.getGrid().getItems().remove(gs);
            } else if (slot != null) {
                gear.setSlot(slot, ItemStack.f_41583_);
            }
            data.add(key, dropTab, px, py, pw, ph, drot, stack.m_41777_());
            send(player, data, key, false); syncGearAck(player, gear); return;
        }
        // Remaining cases are split or automatic placement. transferToStorage shrinks the live
        // grid or slot stack in place, and the source is cleared only if it was fully drained.
        int moved = transferToStorage(data, key, stack, dTab, dX, dY, rot, split, selectedAmount);
        if (moved == 0 && src == MoveGearItemPacket.Location.GRID)
            BlockedTransferPacket.send(player, BlockedTransferPacket.Source.GRID, -1, sX, sY);
        if (stack.m_41619_()) {
            if (gs != null) {
                gear.getGrid().remove(gs);
            } else if (slot != null) {
                gear.setSlot(slot, ItemStack.f_41583_);
                gear.setSlotPinned(slot, false);
            }
        }
        send(player, data, key, false);
        syncGearAck(player, gear);
    }

    /**
     * Overload without a selected amount, for whole-stack transfers.
     */
    public static int transferToGear(PersonalStorageData data, String key,
                                     PersonalStorageData.StoredItem source,
                                     GridInventory grid, int dX, int dY,
                                     int rotation, boolean split) {
        return transferToGear(data, key, source, grid, dX, dY, rotation, split, 0);
    }

    /**
     * Moves from a stored item into the gear grid and returns the amount moved; the stored item is
     * removed once emptied.
     */
    public static int transferToGear(PersonalStorageData data, String key,
                                     PersonalStorageData.StoredItem source,
                                     GridInventory grid, int dX, int dY,
                                     int rotation, boolean split, int selectedAmount) {
        // Частичный перенос требует явной клетки назначения.
        if (split && (dX < 0 || dY < 0)) return 0;
        // The amount is limited by the inventory stack cap rather than the storage cap, so stacks
        // larger than the inventory cap are moved only in part.
        int limit = StackSizeManager.resolveInventory(source.stack);
        if (split && !StackSizeManager.validSelectedAmount(source.stack, selectedAmount, limit)) return 0;
        int count = split ? selectedAmount : StackSizeManager.transferCount(source.stack, limit);
        if (count == 0) return 0;
        ItemStack copy = source.stack.m_255036_(count);
        // Both coordinates -1 mean automatic placement: moved is count minus the leftover, so 64
        // offered with 10 left over gives 54. Otherwise insertAt targets the given cell.
        int moved = dX == -1 && dY == -1
                ? count - grid.addItem(copy).m_41613_()
                : grid.insertAt(copy, dX, dY, rotation, split);
        source.stack.m_41774_(moved);
        if (source.stack.m_41619_()) data.remove(key, source);
        return moved;
    }

    /**
     * Pulls every stored stack matching typeStack from tabs that allow withdrawal into the gear
     * grid, returning the total moved.
     */
    public static int transferMatchingToGear(PersonalStorageData data, String key,
                                             ItemStack typeStack, GridInventory grid) {
        // Copied so the comparison template stays fixed while the live stacks shrink.
        typeStack = typeStack.m_41777_();
        int moved = 0;
        // Iterates a snapshot because data.remove edits the storage list during the loop.
        for (PersonalStorageData.StoredItem source : new java.util.ArrayList<>(data.items(key))) {
            if (!data.canWithdraw(key, source.tab) || !ItemStack.m_150942_(typeStack, source.stack)) continue;
            ItemStack rest = grid.addItem(source.stack);
            // The moved amount is computed before the source count is overwritten with the
            // leftover.
            moved += source.stack.m_41613_() - rest.m_41613_();
            source.stack.m_41764_(rest.m_41613_());
            if (source.stack.m_41619_()) data.remove(key, source);
        }
        return moved;
    }

    /**
     * Deposits every gear stack matching typeStack, grid entries first and then slots, each with
     * automatic placement starting at startTab. Returns the total moved.
     */
    public static int transferMatchingToStorage(PersonalStorageData data, String key,
                                                ItemStack typeStack, GearInventoryData gear,
                                                int startTab) {
        typeStack = typeStack.m_41777_();
        int moved = 0;
        for (GridStack source : new java.util.ArrayList<>(gear.getGrid().getItems())) {
            if (ItemStack.m_150942_(typeStack, source.getStack())) {
                moved += transferToStorage(data, key, source.getStack(), startTab, -1, -1,
                        source.getRotation(), false);
                if (source.getStack().m_41619_()) gear.getGrid().remove(source);
            }
        }
        for (GearSlot slot : GearSlot.values()) {
            // Skips both plate slots and whichever weapon slot is active, matching the single-item
            // deposit rules.
            if (slot == GearSlot.PLATE_1 || slot == GearSlot.PLATE_2
                    || (slot == GearSlot.MAIN_WEAPON && gear.activeWeaponSlot == 1)
                    || (slot == GearSlot.SECONDARY_WEAPON && gear.activeWeaponSlot == 2)) continue;
            ItemStack stack = gear.getSlot(slot);
            if (ItemStack.m_150942_(typeStack, stack)) {
                moved += transferToStorage(data, key, stack, startTab, -1, -1, 0, false);
                if (stack.m_41619_()) {
                    gear.setSlot(slot, ItemStack.f_41583_);
                    gear.setSlotPinned(slot, false);
                }
            }
        }
        return moved;
    }

    /**
     * Overload that passes a selected amount of 0.
     */
    public static int transferToStorage(PersonalStorageData data, String key, ItemStack source,
                                        int tab, int dX, int dY, int rotation, boolean split) {
        return transferToStorage(data, key, source, tab, dX, dY, rotation, split, 0);
    }

    /**
     * Moves count items from source into storage and shrinks source by the amount accepted; the
     * caller must clear an emptied source.
     */
    public static int transferToStorage(PersonalStorageData data, String key, ItemStack source,
                                        int tab, int dX, int dY, int rotation,
                                        boolean split, int selectedAmount) {
        // Частичный перенос требует явной вкладки и клетки назначения.
        if (split && (tab < 0 || dX < 0 || dY < 0)) return 0;
        if (split && !StackSizeManager.validSelectedAmount(source, selectedAmount, storageMax(source))) return 0;
        int count = split ? selectedAmount : source.m_41613_();
        if (count == 0) return 0;
        ItemStack copy = source.m_255036_(count);
        // An explicit cell requires tab, dX and dY all non-negative. Otherwise addItem places the
        // copy automatically, with tab passed as given, even when negative.
        int moved = dX >= 0 && dY >= 0 && tab >= 0
                ? data.insertAt(key, copy, tab, dX, dY, rotation, split)
                : data.addItem(key, copy, tab, rotation);
        source.m_41774_(moved);
        return moved;
    }

    /**
     * Splits amount off a stored stack into a new entry with the same footprint and rotation.
     */
    public static void splitStoredItem(ServerPlayer player, String key, int tab, int x, int y, int amount) {
        if (player == null || key == null) return;
        if (!canAccess(player, key)) return;
        PersonalStorageData data = get(player);
        if (data == null) return;
        PersonalStorageData.StoredItem source = data.find(key, tab, x, y);
        if (source == null || source.stack.m_41619_() || !data.canDeposit(key, tab)) {
            send(player, data, key, false); return;
        }
        // The amount must be valid and strictly below the count, so the source never empties: 30
        // split by 10 leaves 20 plus a new 10.
        if (!StackSizeManager.validSelectedAmount(source.stack, amount, storageMax(source.stack))
                || amount >= source.stack.m_41613_()) { send(player, data, key, false); return; }
        int[] spot = findSplitSpot(data, key, source);
        if (spot == null) { send(player, data, key, false); return; }
        ItemStack part = source.stack.m_41777_();
        part.m_41764_(amount); source.stack.m_41774_(amount);
        data.add(key, spot[0], spot[1], spot[2], source.w, source.h, source.rot, part);
        send(player, data, key, false);
    }

    /**
     * Returns {tab, x, y} for the split part, or null. It first tries the four neighbours on the
     * same tab, one full item width or height away (right, left, below, above).
     */
    private static int[] findSplitSpot(PersonalStorageData data, String key,
                                       PersonalStorageData.StoredItem source) {
        int[] geo = data.geometry(key);
        int cols = geo[0], rows = geo[1], unlocked = geo[2];
        int w = source.w, h = source.h;
        int[][] preferred = {
                {source.x + w, source.y}, {source.x - w, source.y},
                {source.x, source.y + h}, {source.x, source.y - h},
        };
        for (int[] p : preferred) {
            if (p[0] < 0 || p[1] < 0 || p[0] + w > cols || p[1] + h > rows) continue;
            if (data.areaFree(key, source.tab, p[0], p[1], w, h, null))
                return new int[] {source.tab, p[0], p[1]};
        }
        // Then scans tabs starting from the source tab and wrapping, row by row. With 4 tabs and
        // source tab 2 the order is 2, 3, 0, 1, skipping tabs that refuse deposits.
        for (int shift = 0; shift < unlocked; shift++) {
            int tab = (source.tab + shift) % unlocked;
            if (!data.canDeposit(key, tab)) continue;
            for (int y = 0; y <= rows - h; y++) {
                for (int x = 0; x <= cols - w; x++) {
                    if (data.areaFree(key, tab, x, y, w, h, null))
                        return new int[] {tab, x, y};
                }
            }
        }
        return null;
    }

    /**
     * Removal requires a depositable tab and StackSizeManager's permission. A copy taken before
     * removal is recorded in DeletedItemsStore under the player's m_20148_() value.
     */
    public static void deleteStoredItem(ServerPlayer player, String key, int tab, int x, int y) {
        if (player == null || key == null) return;
        if (!canAccess(player, key)) return;
        PersonalStorageData data = get(player);
        if (data == null) return;
        PersonalStorageData.StoredItem item = data.find(key, tab, x, y);
        if (item == null || !data.canDeposit(key, tab)
                || !StackSizeManager.canDeleteFromStorage(item.stack)) {
            send(player, data, key, false);
            return;
        }
        ItemStack removed = item.stack.m_41777_();
        data.remove(key, item);
        DeletedItemsStore.add(player.m_20148_(), removed);
        send(player, data, key, false);
    }

    /** Обновить сохранённый предмет тем же конкретным стаком после осмотра оружия. */
    @Nullable
    public static int[] updateInspectedGun(ServerPlayer player, String key, int tab,
                                            int x, int y, ItemStack replacement) {
        if (player == null || key == null || replacement == null || replacement.m_41619_()) return null;
        ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
        // Checks the zone key directly instead of calling canAccess, so ensureStorage is not run
        // here.
        if (zone == null || !key.equals(zone.storageKey())) return null;
        PersonalStorageData data = get(player);
        if (data == null) return null;
        PersonalStorageData.StoredItem item = data.find(key, tab, x, y);
        if (item == null || !data.canDeposit(key, tab)) return null;

        ItemStack copy = replacement.m_255036_(1);
        GridItemProperties.Size size = GridItemProperties.get(copy);
        // The footprint is recomputed from the new stack's size while keeping the item's rotation
        // parity; the rotation itself is not changed.
        int rot = positiveMod(item.rot, 4);
        int w = (rot & 1) != 0 ? size.height() : size.width();
        int h = (rot & 1) != 0 ? size.width() : size.height();
        int[] geo = data.geometry(key);
        int cols = geo[0], rows = geo[1], tabs = geo[2];
        // If the new footprint does not fit in place, the first free spot is searched from the
        // current tab onward, wrapping, ignoring the item itself.
        if (item.x < 0 || item.y < 0 || item.x + w > cols || item.y + h > rows
                || !data.areaFree(key, item.tab, item.x, item.y, w, h, item)) {
            for (int shift = 0; shift < tabs; shift++) {
                int candidateTab = (item.tab + shift) % tabs;
                if (!data.canDeposit(key, candidateTab)) continue;
                for (int y2 = 0; y2 <= rows - h; y2++) {
                    for (int x2 = 0; x2 <= cols - w; x2++) {
                        if (data.areaFree(key, candidateTab, x2, y2, w, h, item)) {
                            item.stack = copy;
                            item.tab = candidateTab;
                            item.x = x2;
                            item.y = y2;
                            item.w = w;
                            item.h = h;
                            send(player, data, key, false);
                            return new int[] {candidateTab, x2, y2};
                        }
                    }
                }
            }
            // When no spot is found, the stack and footprint are still updated at the old
            // position.
            item.stack = copy;
            item.w = w;
            item.h = h;
            send(player, data, key, false);
            return new int[] {item.tab, item.x, item.y};
        }

        item.stack = copy;
        item.w = w;
        item.h = h;
        send(player, data, key, false);
        return new int[] {item.tab, item.x, item.y};
    }

    /**
     * floorMod keeps results in 0..divisor-1 for negative input: -1 mod 4 is 3 and -3 mod 2 is 1.
     */
    private static int positiveMod(int value, int divisor) {
        return Math.floorMod(value, divisor);
    }

    /**
     * Resends the current state without the zone check or ensureStorage.
     */
    public static void syncExisting(ServerPlayer player, String key) {
        if (player == null || key == null) return;
        PersonalStorageData data = get(player);
        if (data == null) return;
        send(player, data, key, false);
    }

    /**
     * Sends geometry, tab names with null replaced by "", all items and the unlock mask. The
     * unlocked count includes only mask bits below the tab count: 3 tabs with mask 0b1011 gives
     * 0b011, which is 2.
     */
    private static void send(ServerPlayer player, PersonalStorageData data, String key, boolean open) {
        int[] geo = data.geometry(key);
        List<String> names = new ArrayList<>(geo[2]);
        for (int t = 0; t < geo[2]; t++) {
            String n = data.getTabName(key, t);
            names.add(n == null ? "" : n);
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncPersonalStoragePacket(key, geo[0], geo[1], geo[2],
                        Integer.bitCount(data.unlockedMask() & ((1 << geo[2]) - 1)),
                        open, names, data.items(key), data.unlockedMask()));
    }

    /**
     * The storage cap comes from StackSizeManager, which is given the item's own getMaxStackSize
     * as its second argument.
     */
    private static int storageMax(ItemStack st) {
        return StackSizeManager.resolvePersonalStorage(st, st.m_41720_().getMaxStackSize(st));
    }

    /**
     * True only when the player's zone matches key and ensureStorage succeeds; unlike open,
     * failure sends no message, and the call may size storage as a side effect.
     */
    private static boolean canAccess(ServerPlayer player, String key) {
        ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
        PersonalStorageData data = get(player);
        return zone != null && key.equals(zone.storageKey()) && data != null
                && data.ensureStorage(key, zone.storageCols(), zone.storageRows(), zone.storageTabs());
    }
}
