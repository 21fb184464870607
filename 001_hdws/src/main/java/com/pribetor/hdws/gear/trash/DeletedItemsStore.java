/*
 * Keeps each player's recently deleted item stacks on the server so they can be listed and taken
 * back by id, and persists them across restarts. Entries live in a concurrent map from player UUID
 * to a list, and every reader and writer of that list locks on the list itself. Expiry is applied
 * lazily: getLive prunes old entries when it reads, and loading skips them. Ids come from one
 * shared counter that loadFrom raises above any stored id. Lifecycle loads the store when the
 * server starts and saves it every 6000 end-of-tick phases and on stop, through a SavedData named
 * hdws_trash.
 */
package com.pribetor.hdws.gear.trash;

import com.pribetor.hdws.util.LargeStackCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side store of "recently deleted" items per player.
 *
 * Rules:
 *  - 5 minutes TTL after deletion.
 *  - Never accumulates unbounded — if a player deletes 200 items, only the
 *    latest 80 are kept. Older entries auto-expire regardless.
 *  - Keyed by UUID of the player. Session-independent.
 */
public final class DeletedItemsStore {
    public static final long TTL_MS          = 5L * 60L * 1000L;  // 5 minutes
    public static final int  MAX_ITEMS_PER_PLAYER = 80;

    private DeletedItemsStore() {}

    public static class Entry {
        public long      id;          // unique id for targeting a restore
        public ItemStack stack;       // defensive copy
        public long      expireAtMs;  // System.currentTimeMillis() when expiry

        /**
         * Whole seconds until expiry, truncated and never negative: 1999 ms left gives 1, and an
         * expired entry gives 0.
         */
        public int secondsLeft(long now) {
            return (int) Math.max(0, (expireAtMs - now) / 1000L);
        }
    }

    /**
     * computeIfAbsent on this map is atomic, so two concurrent adds for a new player share one
     * list; the list itself is only touched inside synchronized (list).
     */
    private static final Map<UUID, List<Entry>> STORE = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and gives each entry added in this run its own id; loadFrom raises it above any
     * persisted id.
     */
    private static final AtomicLong ID_GEN = new AtomicLong(1);
    private static long lastSaveMs = 0L;

    public static void add(UUID playerId, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return; // require non-empty
        List<Entry> list = STORE.computeIfAbsent(playerId, k -> new ArrayList<>());
        synchronized (list) {
            long now = System.currentTimeMillis();
            Entry e = new Entry();
            e.id = ID_GEN.getAndIncrement();
            e.stack = stack.m_41777_();
            e.expireAtMs = now + TTL_MS;
            list.add(e);
            // Enforce max size — drop oldest first.
            while (list.size() > MAX_ITEMS_PER_PLAYER) {
                // With 80 entries already held, the 81st add removes index 0, the earliest entry.
                // Expired entries are not pruned here, so they still count toward the cap.
                list.remove(0);
            }
        }
    }

    /** Snapshot of the player's current deleted-items list (already trimmed of expired). */
    public static List<Entry> getLive(UUID playerId) {
        List<Entry> list = STORE.get(playerId);
        List<Entry> out = new ArrayList<>();
        if (list == null) return out;
        long now = System.currentTimeMillis();
        synchronized (list) {
            Iterator<Entry> it = list.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                // An entry whose expireAtMs equals now already counts as expired, and pruned
                // entries are removed from the stored list as a side effect of reading.
                if (e.expireAtMs <= now) { it.remove(); continue; }
                out.add(e);
            }
        }
        // The returned list is new, but its Entry objects are the stored ones, so changing a field
        // on them changes the store. A player whose entries have all expired keeps an empty list
        // in STORE.
        return out;
    }

    /** Pull an entry out, removing it from the store. */
    public static Entry takeById(UUID playerId, long id) {
        // Scans the player's list in order; returns null when the player has no list or no entry
        // has that id, so taking the same id a second time returns null.
        List<Entry> list = STORE.get(playerId);
        if (list == null) return null;
        synchronized (list) {
            Iterator<Entry> it = list.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (e.id == id) { it.remove(); return e; }
            }
        }
        return null;
    }

    // ---- Persistence (SavedData) ----
    // Uses the Overworld DataStorage so items survive server restarts.
    // Format is a SavedData NBT compound with one list per player UUID key.

    private static void saveViaStorage(MinecraftServer server, CompoundTag root) {
        // Any Throwable is swallowed, so a failed save is neither reported nor retried here.
        try {
            DimensionDataStorage storage = server.m_129783_().m_8895_();
            SavedTrash saved = storage.m_164861_(
                SavedTrash::load, SavedTrash::new, "hdws_trash");
            // Replacing the whole compound means any player missing from root is dropped from the
            // saved data.
            saved.set(root);
        } catch (Throwable ignored) {}
    }

    public static void loadFrom(MinecraftServer server) {
        try {
            DimensionDataStorage storage = server.m_129783_().m_8895_();
            SavedTrash saved = storage.m_164861_(
                SavedTrash::load, SavedTrash::new, "hdws_trash");
            CompoundTag root = saved.get();
            // Without saved data, the in-memory store is left untouched. Otherwise it is cleared
            // before rebuilding, and an exception partway through leaves only the players read so
            // far.
            if (root == null) return;
            STORE.clear();
            long now = System.currentTimeMillis();
            for (String key : root.m_128431_()) {
                UUID pid;
                // Keys that are not valid UUID strings are skipped rather than failing the whole
                // load.
                try { pid = UUID.fromString(key); } catch (IllegalArgumentException ex) { continue; }
                ListTag list = root.m_128437_(key, 10);
                List<Entry> entries = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag t = list.m_128728_(i);
                    var s = LargeStackCodec.load(t.m_128469_("Item"));
                    long exp = t.m_128454_("Expire");
                    // Empty stacks and entries already past expiry are dropped: an item deleted 4
                    // minutes before a restart that takes 2 minutes does not come back.
                    if (s.m_41619_() || exp <= now) continue;
                    Entry e = new Entry();
                    e.id = t.m_128454_("Id");
                    e.stack = s;
                    e.expireAtMs = exp;
                    entries.add(e);
                }
                if (!entries.isEmpty()) STORE.put(pid, entries);
                // Make sure ID_GEN doesn't collide with persisted ids.
                long maxId = 0;
                for (List<Entry> l : STORE.values())
                    for (Entry e : l) maxId = Math.max(maxId, e.id);
                // For example, with persisted ids 3 and 9 and ID_GEN at 1, the counter becomes 10;
                // it is never lowered.
                ID_GEN.set(Math.max(ID_GEN.get(), maxId + 1));
            }
        } catch (Throwable ignored) {}
    }

    @Mod.EventBusSubscriber(modid = "hdws")
    public static class Lifecycle {
        // Persist every 6000 server ticks (~5 min) and on server stop.
        private static int tick = 0;

        @SubscribeEvent
        public static void onStarting(ServerStartingEvent e) {
            loadFrom(e.getServer());
        }

        @SubscribeEvent
        public static void onTick(TickEvent.ServerTickEvent e) {
            if (e.phase != TickEvent.Phase.END) return;
            // tick counts END phases only, so the first save happens on the 6000th one; the static
            // counter is not reset when a new server starts in the same process.
            if (++tick % 6000 != 0) return; // save every 5 min
            saveAll(e.getServer());
        }

        @SubscribeEvent
        public static void onStopping(ServerStoppingEvent e) {
            saveAll(e.getServer());
        }
    }

    private static void saveAll(MinecraftServer server) {
        CompoundTag root = new CompoundTag();
        for (var en : STORE.entrySet()) {
            // getLive prunes expired entries while the tag is built, and players with nothing live
            // are left out of root entirely.
            List<Entry> live = getLive(en.getKey());
            if (live.isEmpty()) continue;
            ListTag list = new ListTag();
            for (Entry e : live) {
                CompoundTag t = new CompoundTag();
                t.m_128356_("Id", e.id);
                t.m_128356_("Expire", e.expireAtMs);
                t.m_128365_("Item", LargeStackCodec.save(e.stack));
                list.add(t);
            }
            // The UUID string used as the key is what loadFrom parses back with UUID.fromString.
            root.m_128365_(en.getKey().toString(), list);
        }
        saveViaStorage(server, root);
    }

    private static class SavedTrash extends SavedData {
        private CompoundTag data = new CompoundTag();
        /**
         * Keeps the loaded tag as it is; only loadFrom turns the per-player lists into Entry
         * objects.
         */
        static SavedTrash load(CompoundTag tag) {
            SavedTrash s = new SavedTrash();
            s.data = tag;
            return s;
        }
        /**
         * Copies every top-level key of data into the given tag and returns that tag.
         */
        public CompoundTag m_7176_(CompoundTag tag) {
            for (String k : data.m_128431_()) tag.m_128365_(k, data.m_128423_(k));
            return tag;
        }
        void set(CompoundTag tag) { this.data = tag; m_77762_(); }
        CompoundTag get() { return data; }
    }

    /** Store key for a player. */
    public static UUID idOf(Player p) { return p.m_20148_(); }
}
