/*
 * Runs the server side of a player's personal tabbed storage, with one storage per zone key. Tab
 * and transfer actions first check that the player stands inside a zone, then read the player's
 * PersonalStorageData capability and change it. Each finishes with send, which pushes the key's
 * full state to the client. Transfers that touch the gear grid also resend gear through
 * SyncGearPacket. Most refusals that happen after the data is found still resync, so the client
 * redraws its true state. geometry(key) supplies columns, rows and total tabs, and only tabs below
 * unlockedTabs accept sorting or items.
 */
package com.pribetor.hdws.storage;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.SyncPersonalStoragePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.SyncGearPacket;
import com.pribetor.hdws.zone.ZoneRegistry;
import com.pribetor.hdws.zone.ZoneStorageBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side logic for the personal tabbed storage: opening, storage-upgrade
 * consumption, tab sort / rename and transfers between storage and the gear
 * grid.
 */
public final class PersonalStorageManager {

    private PersonalStorageManager() {}

    /**
     * Returns null when the player lacks the storage capability, and every caller stops on null.
     */
    public static PersonalStorageData get(ServerPlayer sp) {
        return sp.getCapability(PersonalStorageCap.CAP).orElse(null);
    }

    // ---- opening ----------------------------------------------------------

    /** Opens the storage of the zone the player is standing in, if any. */
    public static void openFromButton(ServerPlayer sp) {
        if (sp == null) return;
        // Only a zone that contains the player opens anything, so outside all zones the button
        // does nothing.
        ZoneStorageBlockEntity z = ZoneRegistry.findContaining(sp);
        if (z == null) return;
        open(sp, z);
    }

    /**
     * @param z the zone whose storage is opened; big storages use a fixed
     *          geometry, small ones the zone's own rows and tabs.
     */
    public static void open(ServerPlayer sp, ZoneStorageBlockEntity z) {
        PersonalStorageData d = get(sp);
        if (d == null) return;
        String key = z.storageKey();
        boolean big = z.isBigStorage();
        // Big storages pass 80 and 13 whatever the zone's small settings are, and both kinds pass
        // the same 8.
        d.ensureStorage(key, 8,
                big ? 80 : z.getSmallRows(),
                big ? 13 : z.getSmallTabs());
        // This is the only call that sends with the open flag set, which tells opening apart from
        // later refreshes.
        send(sp, d, key, true);
    }

    // ---- upgrades ----------------------------------------------------------

    /** Consumes the upgrade item at the given gear-grid cell. */
    public static void applyUpgradeFromGrid(ServerPlayer sp, int gx, int gy) {
        if (sp == null) return;
        var gear = sp.getCapability(GearCapability.GEAR).orElse(null);
        if (gear == null) return;
        var gs = gear.getGrid().getStackAt(gx, gy);
        if (gs == null) return;
        ItemStack stk = gs.getStack();
        // Any item that is not a StorageUpgradeItem is ignored, with no resync and no message.
        if (!(stk.m_41720_() instanceof StorageUpgradeItem up)) return; // silent reject
        // The sound, the consumption and the gear resync happen only when addUpgrade accepted the
        // bonus, so a refused upgrade leaves the item in the grid.
        if (applyUpgrade(sp, up.getBonus())) {
            sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12275_,
                    SoundSource.PLAYERS, 0.7f, 1.5f);
            // When f_35937_ is set on the player's abilities the item is kept. Otherwise one is
            // taken, and a stack used up entirely is dropped from the grid list so no empty entry
            // stays placed.
            if (!sp.m_150110_().f_35937_) {
                stk.m_41774_(1);
                if (stk.m_41613_() <= 0) gear.getGrid().getItems().remove(gs);
            }
            SyncGearPacket.sendTo(sp);
        }
    }

    public static boolean applyUpgrade(ServerPlayer sp, int bonus) {
        PersonalStorageData d = get(sp);
        if (d == null) return false;
        boolean applied = d.addUpgrade(bonus);
        if (applied) {
            // unlockedTabs is read after addUpgrade, so the message shows the new count out of 13.
            // A negative bonus selects the _all message key.
            sp.m_213846_(Component.m_237110_(
                    bonus < 0 ? "msg.hdws.storage_upgrade_all" : "msg.hdws.storage_upgrade",
                    d.unlockedTabs(), 13));
        }
        return applied;
    }

    // ---- tab operations ----------------------------------------------------

    public static void renameTab(ServerPlayer sp, String key, int tab, String name) {
        if (sp == null || key == null) return;
        if (ZoneRegistry.findContaining(sp) == null) return;
        PersonalStorageData d = get(sp);
        if (d == null) return;
        int[] g = d.geometry(key);
        // The tab index is checked against the geometry's tab count, not against unlockedTabs, so
        // locked tabs can still be named.
        if (tab < 0 || tab >= g[2]) return;
        // Null becomes an empty name. Each § and the character after it are stripped before
        // trimming, then the result is capped at 24 characters. For example, "§aMy Loot " becomes
        // "My Loot".
        String clean = name == null ? "" : name.replaceAll("§.", "").trim();
        if (clean.length() > 24) {
            clean = clean.substring(0, 24);
        }
        d.setTabName(key, tab, clean);
        send(sp, d, key, false);
    }

    /** Tab sort: merge same-item stacks, reflow first-fit, biggest first. */
    public static void sortTab(ServerPlayer sp, String key, int tab) {
        if (sp == null || key == null) return;
        if (ZoneRegistry.findContaining(sp) == null) return;
        PersonalStorageData d = get(sp);
        if (d == null) return;
        int[] g = d.geometry(key);
        // Only tabs that exist in the geometry and are also unlocked can be sorted. For example,
        // 13 tabs with 3 unlocked allows tabs 0 to 2.
        int unlocked = Math.min(g[2], d.unlockedTabs());
        if (tab < 0 || tab >= unlocked) return;
        List<PersonalStorageData.StoredItem> items = d.items(key);

        // merge same-item stacks within the tab
        List<PersonalStorageData.StoredItem> live = new ArrayList<>();
        for (PersonalStorageData.StoredItem s : items) {
            if (s.tab == tab && !s.stack.m_41619_()) live.add(s);
        }
        if (live.isEmpty()) { send(sp, d, key, false); return; }
        // Each stack absorbs later matching stacks up to its limit. For example, counts of 40, 30
        // and 10 of one item with a limit of 64 end as 64, 16 and 0, and the 0 is then dropped.
        for (int i = 0; i < live.size(); i++) {
            var a = live.get(i);
            if (a.stack.m_41619_()) continue;
            for (int j = i + 1; j < live.size(); j++) {
                var b = live.get(j);
                if (b.stack.m_41619_()) continue;
                if (ItemStack.m_150942_(a.stack, b.stack)
                        && a.stack.m_41613_() < a.stack.m_41741_()) {
                    int move = Math.min(b.stack.m_41613_(),
                            a.stack.m_41741_() - a.stack.m_41613_());
                    a.stack.m_41769_(move);
                    b.stack.m_41774_(move);
                }
            }
        }
        live.removeIf(s -> s.stack.m_41619_()); // emptied stacks are not placed

        // reflow: biggest footprint first, first-fit packing
        live.sort(Comparator
                .comparingInt((PersonalStorageData.StoredItem s) -> -Math.max(s.w, s.h))
                .thenComparingInt(s -> -Math.min(s.w, s.h))
                .thenComparing(s -> s.stack.m_41786_().getString()));
        int cols = g[0], rows = g[1];
        // occ is indexed by row, then column, and starts empty, so the tab is repacked from
        // scratch rather than around the current positions.
        boolean[][] occ = new boolean[rows][cols];
        List<int[]> spots = new ArrayList<>();
        for (PersonalStorageData.StoredItem s : live) {
            // A width or height below 1 counts as one cell.
            int aw = Math.max(1, s.w), ah = Math.max(1, s.h);
            boolean placed = false;
            // rp 0 tries the stored orientation and rp 1 the swapped one. Each pass scans rows top
            // to bottom and columns left to right, and takes the first free area.
            for (int rp = 0; rp <= 1 && !placed; rp++) {
                int w = rp == 0 ? aw : ah, h = rp == 0 ? ah : aw;
                if (w > cols || h > rows) continue;
                for (int y = 0; y <= rows - h && !placed; y++) {
                    for (int x = 0; x <= cols - w && !placed; x++) {
                        if (free(occ, x, y, w, h)) {
                            occupy(occ, x, y, w, h);
                            // Rotation flips when rp is 1. For example, stored rot 1 placed
                            // swapped gives (1 + 1) % 2 = 0.
                            spots.add(new int[] {x, y, (s.rot + rp) % 2});
                            placed = true;
                        }
                    }
                }
            }
            // a stack that finds no free spot leaves the whole tab in its current layout
            if (!placed) { send(sp, d, key, false); return; }
        }
        // spots holds one entry per live item in the same order, so index i pairs them. Moves
        // start only after every item has found a spot.
        for (int i = 0; i < live.size(); i++) {
            int[] p = spots.get(i);
            d.move(live.get(i), tab, p[0], p[1], p[2]);
        }
        send(sp, d, key, false);
    }

    private static boolean free(boolean[][] occ, int x, int y, int w, int h) {
        // An area that runs past the grid counts as occupied, so callers need no separate bounds
        // test.
        if (y + h > occ.length || x + w > occ[0].length) return false;
        for (int dy = 0; dy < h; dy++)
            for (int dx = 0; dx < w; dx++)
                if (occ[y + dy][x + dx]) return false;
        return true;
    }

    /**
     * There is no bounds check here; this is only called after free returned true for the same
     * area.
     */
    private static void occupy(boolean[][] occ, int x, int y, int w, int h) {
        for (int dy = 0; dy < h; dy++)
            for (int dx = 0; dx < w; dx++)
                occ[y + dy][x + dx] = true;
    }

    // ---- transfers ---------------------------------------------------------

    /**
     * Storage tab -> gear grid (dTab < 0) or storage tab -> storage tab, with
     * the requested rotation. A gear placement tries the drop cell first, then
     * an automatic scan in both orientations.
     */
    public static void handleTake(ServerPlayer sp, String key, int sTab, int sX, int sY,
                                  int dTab, int dX, int dY, boolean dRot) {
        if (sp == null || key == null) return;
        if (ZoneRegistry.findContaining(sp) == null) return;
        PersonalStorageData d = get(sp);
        if (d == null) return;
        PersonalStorageData.StoredItem it = d.find(key, sTab, sX, sY);
        // When nothing is found at the source cell, the current state is resent unchanged.
        if (it == null) { send(sp, d, key, false); return; }
        // the stored footprint is flipped when the requested rotation differs
        // from the current one
        boolean rot = dRot != ((it.rot % 2) != 0);
        int w = rot ? it.h : it.w, h = rot ? it.w : it.h;

        if (dTab >= 0) {
            // storage -> storage, target footprint per the requested rotation
            if (dTab >= Math.min(geoTabCount(d, key), d.unlockedTabs())
                    || dX < 0 || dY < 0
                    || dX + w > geoCols(d, key) || dY + h > geoRows(d, key)
                    || !d.areaFree(key, dTab, dX, dY, w, h, it)) {
                send(sp, d, key, false);
                return;
            }
            // The stored rotation becomes the requested one directly, not the flip computed above.
            d.move(it, dTab, dX, dY, dRot ? 1 : 0);
        } else {
            // storage -> gear grid
            if (!insertIntoGear(sp, it.stack, dX, dY, dRot)) {
                send(sp, d, key, false);
                return;
            }
            d.remove(key, it);
        }
        send(sp, d, key, false);
        // Gear is resent after either kind of successful move, including a storage-to-storage one.
        SyncGearPacket.sendTo(sp);
    }

    /**
     * Each helper reads geometry(key) again and picks columns, rows or tab count by index.
     */
    private static int geoCols(PersonalStorageData d, String key) { return d.geometry(key)[0]; }
    private static int geoRows(PersonalStorageData d, String key) { return d.geometry(key)[1]; }
    private static int geoTabCount(PersonalStorageData d, String key) { return d.geometry(key)[2]; }

    /**
     * Gear grid or gear slot -> storage tab (or auto-placement when dTab, dX
     * or dY is negative). The requested rotation is placed as-is.
     */
    public static void handleDeposit(ServerPlayer sp, String key, int dTab, int dX, int dY,
                                     boolean dRot, String srcLoc, int gx, int gy) {
        if (sp == null || key == null || srcLoc == null) return;
        if (ZoneRegistry.findContaining(sp) == null) return;
        PersonalStorageData d = get(sp);
        var gear = sp.getCapability(GearCapability.GEAR).orElse(null);
        if (d == null || gear == null) return;
        MoveGearItemPacket.Location loc;
        // An unknown location name ends the request without any resync.
        try { loc = MoveGearItemPacket.Location.valueOf(srcLoc); }
        catch (IllegalArgumentException e) { return; }

        // detach the item from its gear location
        ItemStack stack = ItemStack.f_41583_;
        GridStack gridStack = null;
        GearSlot slot = null;
        boolean reject = false;
        switch (loc) {
            case GRID -> {
                gridStack = gear.getGrid().getStackAt(gx, gy);
                if (gridStack == null || gridStack.getStack().m_41619_()) reject = true;
                else stack = gridStack.getStack();
            }
            case MAIN_WEAPON -> { // the active weapon cannot be removed
                // activeWeaponSlot 1 blocks the main weapon and 2 blocks the secondary; the other
                // slots have no such check.
                if (gear.activeWeaponSlot == 1) reject = true;
                else { slot = GearSlot.MAIN_WEAPON; stack = gear.getSlot(slot); }
            }
            case SECONDARY_WEAPON -> {
                if (gear.activeWeaponSlot == 2) reject = true;
                else { slot = GearSlot.SECONDARY_WEAPON; stack = gear.getSlot(slot); }
            }
            case KNIFE -> { slot = GearSlot.KNIFE; stack = gear.getSlot(slot); }
            case GRENADE -> { slot = GearSlot.GRENADE; stack = gear.getSlot(slot); }
            case HELMET -> { slot = GearSlot.HELMET; stack = gear.getSlot(slot); }
            case CHESTPLATE -> { slot = GearSlot.CHESTPLATE; stack = gear.getSlot(slot); }
            case LEGGINGS -> { slot = GearSlot.LEGGINGS; stack = gear.getSlot(slot); }
            case BOOTS -> { slot = GearSlot.BOOTS; stack = gear.getSlot(slot); }
            default -> reject = true;
        }
        // Both storage and gear are resent, so the client redraws both sides after a refusal.
        if (reject || stack.m_41619_()) {
            send(sp, d, key, false);
            SyncGearPacket.sendTo(sp);
            return;
        }

        int[] g = d.geometry(key);
        int cols = g[0], rows = g[1], unlocked = Math.min(g[2], d.unlockedTabs());
        // The footprint comes from GridItemProperties for the stack, not from any size the gear
        // grid holds.
        GridItemProperties.Size size = GridItemProperties.get(stack);
        int tab = dTab, x = dX, y = dY, rot = dRot ? 1 : 0;
        if (tab < 0 || x < 0 || y < 0) {
            // auto placement: first free spot across the unlocked tabs
            int start = Math.max(0, tab);
            outer:
            for (int k = 0; k < unlocked; k++) {
                // Tabs are tried in a cycle from the requested tab, or from 0 when it is negative.
                // For example, start 2 with 4 unlocked tries 2, 3, 0, 1. With no unlocked tabs the
                // loop never runs, so the modulo is never reached.
                int t = (start + k) % unlocked;
                for (int rp = 0; rp <= 1; rp++) {
                    int w = rp == 0 ? size.width() : size.height();
                    int h = rp == 0 ? size.height() : size.width();
                    // rp 0 keeps the base size and rp 1 swaps it. The first free area wins, and
                    // its rp becomes the stored rotation.
                    if (w > cols || h > rows) continue;
                    for (int yy = 0; yy <= rows - h; yy++)
                        for (int xx = 0; xx <= cols - w; xx++)
                            if (d.areaFree(key, t, xx, yy, w, h, null)) {
                                tab = t; x = xx; y = yy; rot = rp; break outer;
                            }
                }
            }
            // The tab may already be non-negative when only a coordinate was negative, so x and y
            // are checked as well.
            if (tab < 0 || x < 0 || y < 0) {
                send(sp, d, key, false);
                SyncGearPacket.sendTo(sp);
                return;
            }
        } else {
            // A manual target must lie in an unlocked tab and fit there with the requested
            // rotation.
            int w = rot != 0 ? size.height() : size.width();
            int h = rot != 0 ? size.width() : size.height();
            if (tab >= unlocked || x < 0 || y < 0 || x + w > cols || y + h > rows
                    || !d.areaFree(key, tab, x, y, w, h, null)) {
                send(sp, d, key, false);
                SyncGearPacket.sendTo(sp);
                return;
            }
        }

        // remove from the gear location, place into storage
        if (gridStack != null) gear.getGrid().getItems().remove(gridStack);
        else if (slot != null) gear.setSlot(slot, ItemStack.f_41583_);
        // The stored width and height are already rotated, and handleTake reads them back as the
        // current footprint.
        int sw = rot != 0 ? size.height() : size.width();
        int sh = rot != 0 ? size.width() : size.height();
        // Storage receives a copy of the stack made with m_41777_.
        d.add(key, tab, x, y, sw, sh, rot, stack.m_41777_());
        send(sp, d, key, false);
        SyncGearPacket.sendTo(sp);
    }

    /**
     * Returns false when nothing was placed. On true, a copy of the stack is in the grid and the
     * caller removes the original from storage.
     */
    private static boolean insertIntoGear(ServerPlayer sp, ItemStack stack,
                                          int dX, int dY, boolean rot) {
        var gear = sp.getCapability(GearCapability.GEAR).orElse(null);
        if (gear == null) return false;
        GridItemProperties.Size size = GridItemProperties.get(stack);
        int w = rot ? size.height() : size.width();
        int h = rot ? size.width() : size.height();
        int rotation = rot ? 1 : 0;
        // 1) exact drop cell with the requested rotation; 2) auto scan (both
        // orientations); 3) reject.
        if (dX >= 0 && dY >= 0 && placeAt(gear, stack, dX, dY, w, h, rotation)) return true;
        if (placeAuto(gear, stack, w, h, rotation)) return true;
        // The last scan swaps width and height and inverts the rotation flag.
        return placeAuto(gear, stack, h, w, rot ? 0 : 1);
    }

    private static boolean placeAuto(GearInventoryData gear,
                                     ItemStack stack, int sw, int sh, int rotation) {
        // The gear grid is taken as 8 columns by 10 rows, both here and in placeAt.
        for (int y = 0; y <= 10 - sh; y++)
            for (int x = 0; x <= 8 - sw; x++)
                if (placeAt(gear, stack, x, y, sw, sh, rotation)) return true;
        return false;
    }

    private static boolean placeAt(GearInventoryData gear,
                                   ItemStack stack, int x, int y, int w, int h, int rotation) {
        if (x < 0 || y < 0 || x + w > 8 || y + h > 10) return false;
        if (!gear.getGrid().canPlace(x, y, w, h, null)) return false;
        // A new GridStack wraps a copy, so the grid and storage never share one stack object.
        gear.getGrid().getItems().add(new GridStack(stack.m_41777_(), x, y, rotation));
        return true;
    }

    // ---- sync --------------------------------------------------------------

    private static void send(ServerPlayer sp, PersonalStorageData d, String key, boolean open) {
        int[] g = d.geometry(key);
        // One name is sent per geometry tab, locked tabs included, and a null name is sent as an
        // empty string.
        List<String> names = new ArrayList<>(g[2]);
        for (int t = 0; t < g[2]; t++) {
            String n = d.getTabName(key, t);
            names.add(n == null ? "" : n);
        }
        // The packet goes only to this player and carries the geometry, the unlocked count, the
        // open flag, the names and the key's item list.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new SyncPersonalStoragePacket(key, g[0], g[1], g[2], d.unlockedTabs(),
                        open, names, d.items(key)));
    }
}
