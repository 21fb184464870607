package com.pribetor.hdws.client.gear.lootbag;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Client-side state of the most recently synced loot bag.
 */
public final class ClientLootBagData {

    private ClientLootBagData() {}

    /** A single grid entry: position, size and rotation of a stack. */
    public static class Entry {
        public ItemStack stack = ItemStack.f_41583_;
        public int x, y, w, h;
        public boolean rotated;

        public boolean covers(int cx, int cy) {
            return cx >= x && cx < x + w && cy >= y && cy < y + h;
        }
    }

    public static int entityId = -1;
    public static String ownerName = "";
    public static int height = 9;
    public static final List<Entry> entries = new ArrayList<>();
    private static boolean openRequested = false;

    /** Apply a fresh sync.  Returns whether an open had been requested before it arrived. */
    public static boolean accept(int entityId, String ownerName, int height, List<Entry> newEntries) {
        // Clamped to at least 1, so a zero or negative height from a sync never reaches readers of
        // height.
        ClientLootBagData.height = Math.max(1, height);
        ClientLootBagData.entityId = entityId;
        ClientLootBagData.ownerName = ownerName;
        entries.clear();
        entries.addAll(newEntries);
        // The open flag is consumed here: one requestOpen affects only the next sync, and a sync
        // with no prior request returns false.
        boolean open = openRequested;
        openRequested = false;
        return open;
    }

    /** Mark the next sync as one that should open the bag. */
    public static void requestOpen() {
        openRequested = true;
    }

    /** Reset all state. */
    public static void clear() {
        entityId = -1;
        ownerName = "";
        height = 9;
        entries.clear();
        openRequested = false;
    }

    /** True when a sync has populated the data. */
    public static boolean isActive() {
        // -1 is the cleared value; a sync that sends a negative id also leaves this false.
        return entityId >= 0;
    }

    /** Returns the entry covering a grid coordinate, or null. */
    public static Entry entryAt(int x, int y) {
        for (Entry e : entries) if (!e.stack.m_41619_() && e.covers(x, y)) return e;
        return null;
    }
}
