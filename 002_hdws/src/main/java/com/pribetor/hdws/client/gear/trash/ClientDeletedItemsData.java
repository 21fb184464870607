package com.pribetor.hdws.client.gear.trash;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Client-side snapshot of the deleted items, replaced wholesale by
 * {@link #accept}. Entries carry an {@code id} so they can be looked up
 * without comparing ItemStacks.
 */
public final class ClientDeletedItemsData {

    private ClientDeletedItemsData() {}

    /** One deleted-item entry as seen by the client. */
    public static class Entry {
        public long id;
        public ItemStack stack = ItemStack.f_41583_;
        public int secondsLeft;
    }

    /**
     * Live list that accept empties and refills in place, so a held reference sees each new
     * snapshot.
     */
    public static final List<Entry> items = new ArrayList<>();

    /** Bumps every time {@link #items} is replaced. */
    public static int version = 0;

    /**
     * Keeps the given Entry objects rather than copies. Readers compare version to notice a swap.
     */
    public static void accept(List<Entry> fresh) {
        items.clear();
        items.addAll(fresh);
        version++;
    }

    /**
     * Linear scan. The first entry with that id wins, and null means it is absent.
     */
    public static Entry byId(long id) {
        for (Entry e : items) if (e.id == id) return e;
        return null;
    }
}
