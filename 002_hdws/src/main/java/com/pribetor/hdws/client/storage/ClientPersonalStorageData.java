/*
 * Holds the client's copy of one personal storage grid in static fields: its size, tab count,
 * unlocked count, tab labels and placed items. accept replaces everything from a server snapshot.
 * The applyLocal methods and setTabName edit this copy ahead of the server so the panel updates at
 * once, until the next accept overwrites them. consumePendingOpen hands out the open request once,
 * and the logout handler clears the key, so hasData turns false.
 */
package com.pribetor.hdws.client.storage;

import com.pribetor.hdws.storage.PersonalStorageData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side snapshot of one personal container, replaced wholesale by
 * {@link #accept}. The {@link #key key} identifies which container this is.
 */
public final class ClientPersonalStorageData {

    private ClientPersonalStorageData() {}

    /** One stored item as seen by the client. */
    public static class Entry {
        public ItemStack stack;
        /**
         * The grid cell is given by tab, x and y; the local edits store rot as 1 when rotated and
         * 0 otherwise, while accept copies it as received.
         */
        public int tab, x, y, rot;
    }

    private static String key = null;
    /**
     * Values used before any snapshot arrives; the logout handler leaves these at their last
     * values.
     */
    private static int cols = 8, rows = 80, tabs = 13, unlocked = 1;
    private static int activeTab = 0;
    private static boolean pendingOpen = false;

    /** Per-tab player labels (null/blank = unnamed); sized to {@link #tabs}. */
    private static final List<String> tabNames = new ArrayList<>();

    public static final List<Entry> items = new ArrayList<>();

    /** Full snapshot; {@code open} marks a pending panel open. */
    public static void accept(String key, int cols, int rows, int tabs, int unlocked, boolean open,
                              List<String> names,
                              List<PersonalStorageData.StoredItem> list) {
        ClientPersonalStorageData.key = key;
        ClientPersonalStorageData.cols = cols;
        ClientPersonalStorageData.rows = rows;
        ClientPersonalStorageData.tabs = tabs;
        ClientPersonalStorageData.unlocked = unlocked;
        tabNames.clear();
        // The label list is rebuilt to exactly tabs entries: with 13 tabs and 2 names, the 2 names
        // are kept and 11 empty labels are added, and names past the tab count are dropped.
        for (int i = 0; i < tabs; i++)
            tabNames.add(i < names.size() ? names.get(i) : "");
        items.clear();
        for (PersonalStorageData.StoredItem it : list) {
            Entry e = new Entry();
            // The stack reference is shared with the StoredItem, not copied.
            e.stack = it.stack; e.tab = it.tab; e.x = it.x; e.y = it.y; e.rot = it.rot;
            items.add(e);
        }
        // Resets the active tab when the tab count shrinks: an active tab of 5 with 3 new tabs
        // goes back to 0.
        if (activeTab >= tabs) activeTab = 0;
        // This only sets the flag, so a later snapshot without open leaves an unconsumed open
        // request in place.
        if (open) pendingOpen = true;
    }

    @Nullable
    public static Entry entryAt(int tab, int x, int y) {
        // Matches only the exact stored cell and returns the first match found in list order.
        for (Entry e : items) if (e.tab == tab && e.x == x && e.y == y) return e;
        return null;
    }

    /** Optimistic local move. */
    public static void applyLocalMove(int sTab, int sX, int sY, int dTab, int dX, int dY, boolean rotated) {
        Entry e = entryAt(sTab, sX, sY);
        // A missing source entry is ignored; rot is set from the flag rather than toggled.
        if (e != null) { e.tab = dTab; e.x = dX; e.y = dY; e.rot = rotated ? 1 : 0; }
    }

    /** Optimistic local removal. */
    public static void applyLocalRemove(int tab, int x, int y) {
        Entry e = entryAt(tab, x, y);
        if (e != null) items.remove(e);
    }

    /** Optimistic local add. */
    public static void applyLocalAdd(int tab, int x, int y, boolean rotated, ItemStack stack) {
        Entry e = new Entry();
        // No overlap check is made, so two entries can end up sharing one cell.
        e.tab = tab; e.x = x; e.y = y; e.rot = rotated ? 1 : 0; e.stack = stack;
        items.add(e);
    }

    @Nullable
    public static String getTabName(int tab) {
        if (tab < 0 || tab >= tabNames.size()) return null;
        String s = tabNames.get(tab);
        return (s == null || s.isBlank()) ? null : s;
    }

    /** Optimistic local rename. */
    public static void setTabName(int tab, @Nullable String name) {
        while (tabNames.size() < tabs) tabNames.add("");
        // The list is padded to the tab count first, so a rename can succeed even before a
        // snapshot has filled the labels.
        tabNames.set(tab, name == null ? "" : name);
    }

    /**
     * Falls back to "big" while no snapshot is held.
     */
    public static String key() { return key == null ? "big" : key; }
    public static int cols() { return cols; }
    public static int rows() { return rows; }
    public static int tabs() { return tabs; }
    public static int unlocked() { return unlocked; }

    /**
     * Clamps on read; with 0 tabs, Math.max keeps the result at 0.
     */
    public static int activeTab() { return Math.min(activeTab, Math.max(0, tabs - 1)); }
    /**
     * With 13 tabs, setActiveTab(20) stores 12 and a negative value stores 0.
     */
    public static void setActiveTab(int t) { activeTab = Math.max(0, Math.min(tabs - 1, t)); }

    /** True once a snapshot has been received. */
    public static boolean hasData() { return key != null; }

    /** Returns true once after each open sync. */
    public static boolean consumePendingOpen() {
        boolean p = pendingOpen;
        pendingOpen = false;
        return p;
    }

    /** Drops cached storage data on logout. */
    @Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
    public static class Events {
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // A null key makes hasData false and key() return "big" until the next snapshot.
            key = null;
            items.clear();
            pendingOpen = false;
            activeTab = 0;
            tabNames.clear();
        }
    }
}
