package com.pribetor.hdws.storage;

import com.pribetor.hdws.gear.GridItemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side persistent tabbed storage, keyed per storage. Each key remembers
 * its own geometry, item layout and tab names.
 *
 * Tabs: up to {@link #TABS} pages. Tab 1 is always unlocked; more tabs unlock
 * via upgrades.
 *
 * Items: a StoredItem list (NBT-backed) with tab, position, cell span, rotation
 * and persisted tab names.
 */
public class PersonalStorageData {

    // Maximum number of tabs.
    public static final int TABS = 13;
    /**
     * geometry() falls back to this column count for keys that never went through ensureStorage.
     */
    public static final int TAB_COLS = 8;   // default columns per tab
    public static final int BIG_ROWS = 80;
    /**
     * Tab 1 is free, so bonuses can add at most 13 - 1 = 12 tabs.
     */
    public static final int MAX_UNLOCK_BONUS = TABS - 1;

    /** One stored item with an explicit tab and grid footprint x/y + rotation. */
    public static class StoredItem {
        public int tab;
        public int x, y, w, h;   // occupied cell span (w/h swap on rotation)
        public int rot;          // non-zero = rotated
        public ItemStack stack = ItemStack.f_41583_;
    }

    private int unlockBonus = 0;
    private boolean allTabs = false;
    // per storage key: geometry {cols, rows, tabCount} + flat item list + tab names
    private final Map<String, int[]> geometry = new HashMap<>();
    private final Map<String, List<StoredItem>> storages = new HashMap<>();
    private final Map<String, String[]> tabNames = new HashMap<>();  // null entry = no custom name

    /**
     * Returns null for an unknown key, an out-of-range tab or a blank name, so callers can fall
     * back to a default label.
     */
    public String getTabName(String key, int tab) {
        String[] arr = tabNames.get(key);
        if (arr == null || tab < 0 || tab >= arr.length) return null;
        String s = arr[tab];
        return (s == null || s.isBlank()) ? null : s;
    }

    /**
     * The name array is sized from the key's tab count on first use and never resized. Tabs past
     * its length are ignored, and a blank name clears the entry.
     */
    public void setTabName(String key, int tab, String name) {
        int tabsN = geometry(key)[2];
        String[] arr = tabNames.computeIfAbsent(key, k -> new String[tabsN]);
        if (tab < 0 || tab >= arr.length) return;
        arr[tab] = (name == null || name.isBlank()) ? null : name;
    }

    /**
     * Example: a bonus of 3 gives 1 + 3 = 4 tabs. A bonus capped at 12 gives all 13, the same as
     * allTabs.
     */
    public int unlockedTabs() { return allTabs ? TABS : Math.min(TABS, 1 + Math.min(MAX_UNLOCK_BONUS, unlockBonus)); }

    /** Applies one upgrade item. Returns true if it actually unlocked more tabs. */
    public boolean addUpgrade(int bonus) {
        if (bonus < 0) {                       // final upgrade -> unlock everything
            if (allTabs) return false;
            allTabs = true;
            return true;
        }
        int before = unlockedTabs();
        // Bonuses saturate at 12. Once there, further upgrades return false.
        unlockBonus = Math.min(MAX_UNLOCK_BONUS, unlockBonus + bonus);
        return unlockedTabs() != before;
    }

    /** cols x rows per tab, tabCount pages. */
    public void ensureStorage(String key, int cols, int rows, int tabs) {
        // Geometry is replaced on every call. The item list is created once and kept.
        geometry.put(key, new int[]{cols, rows, tabs});
        storages.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /**
     * The default array is built fresh per call and not stored. Unknown keys read as 8 x 80 with
     * 13 tabs.
     */
    public int[] geometry(String key) { return geometry.getOrDefault(key, new int[]{TAB_COLS, BIG_ROWS, TABS}); }

    /**
     * Even a read adds an empty list for an unknown key, and that key is then saved.
     */
    public List<StoredItem> items(String key) { return storages.computeIfAbsent(key, k -> new ArrayList<>()); }

    /**
     * Matches only an item's top-left cell, not every cell it covers.
     */
    public StoredItem find(String key, int tab, int x, int y) {
        for (StoredItem it : items(key)) if (it.tab == tab && it.x == x && it.y == y) return it;
        return null;
    }

    /** true if the rectangle [x,x+w) x [y,y+h) on this tab is free of other items. */
    public boolean areaFree(String key, int tab, int x, int y, int w, int h, StoredItem ignore) {
        for (StoredItem it : items(key)) {
            // ignore lets an item being moved skip its own footprint.
            if (it == ignore || it.tab != tab) continue;
            // Half-open overlap test, so edges that only touch don't collide. With x=0, w=2
            // against an item at x=2, the test 2 > 2 fails and the area counts as free.
            if (x < it.x + it.w && x + w > it.x && y < it.y + it.h && y + h > it.y) return false;
        }
        return true;
    }

    public void add(String key, int tab, int x, int y, int w, int h, int rot, ItemStack stack) {
        StoredItem it = new StoredItem();
        // Spans of zero or less become one cell.
        it.w = Math.max(1, w); it.h = Math.max(1, h);
        it.tab = tab; it.x = x; it.y = y; it.rot = rot; it.stack = stack;
        items(key).add(it);
    }

    /** Re-places an item in place (footprint swaps on rotation) without re-creating it. */
    public void move(StoredItem it, int tab, int x, int y, int rot) {
        // The span is recomputed from the stack's grid size, so any w/h given to add is replaced.
        // A 1x3 item rotated becomes w=3, h=1.
        GridItemProperties.Size s = GridItemProperties.get(it.stack);
        it.w = rot != 0 ? s.height() : s.width();
        it.h = rot != 0 ? s.width() : s.height();
        it.tab = tab; it.x = x; it.y = y; it.rot = rot;
    }

    public void remove(String key, StoredItem it) { items(key).remove(it); }

    // ---- persistence ----

    public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        root.m_128405_("Bonus", unlockBonus);
        root.m_128379_("All", allTabs);
        net.minecraft.nbt.ListTag stor = new net.minecraft.nbt.ListTag();
        for (Map.Entry<String, List<StoredItem>> e : storages.entrySet()) {
            CompoundTag s = new CompoundTag();
            s.m_128359_("Key", e.getKey());
            int[] g = geometry(e.getKey());
            s.m_128405_("Cols", g[0]); s.m_128405_("Rows", g[1]); s.m_128405_("Tabs", g[2]);
            net.minecraft.nbt.ListTag its = new net.minecraft.nbt.ListTag();
            for (StoredItem it : e.getValue()) {
                // Items whose stack passes m_41619_ are not saved. The storage entry itself is
                // still written.
                if (it.stack.m_41619_()) continue;
                CompoundTag t = new CompoundTag();
                t.m_128405_("Tab", it.tab); t.m_128405_("X", it.x); t.m_128405_("Y", it.y); t.m_128405_("W", it.w); t.m_128405_("H", it.h); t.m_128405_("Rot", it.rot);
                t.m_128365_("Item", it.stack.m_41739_(new CompoundTag()));
                its.add(t);
            }
            s.m_128365_("Items", its);
            stor.add(s);
            net.minecraft.nbt.ListTag names = new net.minecraft.nbt.ListTag();
            String[] arr = tabNames.get(e.getKey());
            // Only names up to the tab count are written. Nulls become "" to keep positions, and
            // getTabName reports "" as no name.
            if (arr != null) for (int i = 0; i < Math.min(arr.length, g[2]); i++)
                names.add(net.minecraft.nbt.StringTag.m_129297_(arr[i] == null ? "" : arr[i]));
            if (!names.isEmpty()) s.m_128365_("TabNames", names);
        }
        root.m_128365_("Storages", stor);
        return root;
    }

    public void deserializeNBT(CompoundTag tag) {
        // The bonus is clamped to [0, 12] on load.
        unlockBonus = Math.max(0, Math.min(MAX_UNLOCK_BONUS, tag.m_128451_("Bonus")));
        allTabs = tag.m_128471_("All");
        // Loading replaces all state, and nothing from before survives.
        storages.clear(); geometry.clear(); tabNames.clear();
        // 10 is the NBT compound type. A list of any other type reads as empty.
        net.minecraft.nbt.ListTag stor = tag.m_128437_("Storages", 10);
        for (int i = 0; i < stor.size(); i++) {
            CompoundTag s = stor.m_128728_(i);
            String key = s.m_128461_("Key");
            // Each dimension is at least 1, so a missing field loads as 1 rather than the
            // geometry() defaults.
            geometry.put(key, new int[]{Math.max(1, s.m_128451_("Cols")), Math.max(1, s.m_128451_("Rows")), Math.max(1, s.m_128451_("Tabs"))});
            List<StoredItem> list = new ArrayList<>();
            net.minecraft.nbt.ListTag names = s.m_128437_("TabNames", 8);
            if (!names.isEmpty()) {
                // The array is at least the stored tab count, so setTabName can still reach every
                // tab.
                String[] arr = new String[Math.max(names.size(), s.m_128451_("Tabs"))];
                for (int n = 0; n < names.size() && n < arr.length; n++) arr[n] = names.m_128778_(n);
                tabNames.put(key, arr);
            }
            net.minecraft.nbt.ListTag its = s.m_128437_("Items", 10);
            for (int j = 0; j < its.size(); j++) {
                CompoundTag t = its.m_128728_(j);
                StoredItem it = new StoredItem();
                it.tab = t.m_128451_("Tab"); it.x = t.m_128451_("X"); it.y = t.m_128451_("Y"); it.w = Math.max(1, t.m_128451_("W")); it.h = Math.max(1, t.m_128451_("H"));
                it.rot = t.m_128451_("Rot");
                it.stack = ItemStack.m_41712_(t.m_128469_("Item"));
                // Items whose stack passes m_41619_ are dropped, matching the save side.
                if (!it.stack.m_41619_()) list.add(it);
            }
            storages.put(key, list);
        }
    }
}
