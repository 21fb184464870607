/*
 * Keeps a per-player, in-memory list of removed item stacks that expire TTL_MS after they are
 * added, and persists that list through a SavedData stored under "hdws_trash". add appends a new
 * Entry with a globally increasing id. getLive prunes expired entries and returns the rest, and
 * takeById removes and returns one entry by id. Lifecycle loads the data when the server starts,
 * then saves it every 6000 end-phase server ticks and again when the server stops. Each per-player
 * ArrayList is shared mutable state, and every access locks on the list itself.
 */
package com.pribetor.hdws.gear.trash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class DeletedItemsStore {
    /**
     * 5 * 60 * 1000 = 300000 ms. Entry.secondsLeft truncates by integer division and clamps at
     * zero, so 1999 ms left reads as 1, and an overdue entry reads as 0 rather than a negative
     * number.
     */
    public static final long TTL_MS = 5 * 60 * 1000L; // 5 минут
    /**
     * Once a list exceeds this cap, add evicts from the front of the list, which holds the oldest
     * entries.
     */
    public static final int MAX_ITEMS_PER_PLAYER = 80;

    private DeletedItemsStore() {}

    public static class Entry {
        public long id;
        public ItemStack stack;
        public long expireAtMs;
        public int secondsLeft(long now) {
            return (int)Math.max(0, (expireAtMs - now)/1000L);
        }
    }

    /**
     * The map is concurrent but the lists inside it are plain ArrayLists, so every read or write
     * of a list must hold that list's monitor.
     */
    private static final Map<UUID, List<Entry>> STORE = new ConcurrentHashMap<>();
    /**
     * A single counter serves all players, so ids are unique across the whole store, not just per
     * player. It starts at 1, and loadFrom moves it past the highest id it restores.
     */
    private static final AtomicLong ID_GEN = new AtomicLong(1);
    private static long lastSaveMs = 0L;

    public static void add(UUID playerId, ItemStack stack) {
        // Null stacks and stacks for which m_41619_ is true are ignored and create no map key.
        if (stack == null || stack.m_41619_()) return;
        List<Entry> list = STORE.computeIfAbsent(playerId, k -> new ArrayList<>());
        synchronized (list) {
            Entry e = new Entry();
            e.id = ID_GEN.getAndIncrement();
            e.stack = stack.m_41777_();
            // The expiry is fixed at insertion. No later call extends it.
            e.expireAtMs = System.currentTimeMillis() + TTL_MS;
            // The 81st add for a player removes index 0, the first stack added, so the list never
            // holds more than 80 entries.
            list.add(e);
            while (list.size() > MAX_ITEMS_PER_PLAYER) list.remove(0);
        }
    }

    /**
     * Returns a new list, even when the player is unknown. As a side effect it deletes expired
     * entries from the stored list. An entry counts as expired when expireAtMs <= now, so one
     * whose expiry equals the current millisecond is already gone. The Entry objects in the result
     * are the stored ones, not copies.
     */
    public static List<Entry> getLive(UUID playerId) {
        List<Entry> list = STORE.get(playerId);
        List<Entry> out = new ArrayList<>();
        if (list == null) return out;
        long now = System.currentTimeMillis();
        synchronized (list) {
            Iterator<Entry> it = list.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (e.expireAtMs <= now) { it.remove(); continue; }
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Returns null both when the player has no list and when no entry has the given id. A match is
     * removed from the stored list before it is returned, so a second call with the same id yields
     * null.
     */
    public static Entry takeById(UUID playerId, long id) {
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

    // === Persistence (SavedData) ===
    private static void saveViaStorage(net.minecraft.server.MinecraftServer server, CompoundTag root) {
        // Any failure while reaching storage or setting the data is swallowed, so the save is
        // skipped silently.
        try {
            net.minecraft.world.level.storage.DimensionDataStorage storage = server.m_129783_().m_8895_();
            SavedTrash saved = storage.m_164861_(SavedTrash::load, SavedTrash::new, "hdws_trash");
            saved.set(root);
        } catch (Throwable ignored) {}
    }

    /**
     * STORE is cleared only after a saved root is obtained, so a failure before that point leaves
     * the current in-memory data untouched. Keys that do not parse as UUIDs are skipped. Entries
     * already past their expiry, or whose stack m_41619_ reports true, are skipped. The stored Id
     * and Expire values are kept as they were written.
     */
    public static void loadFrom(net.minecraft.server.MinecraftServer server) {
        try {
            net.minecraft.world.level.storage.DimensionDataStorage storage = server.m_129783_().m_8895_();
            SavedTrash saved = storage.m_164861_(SavedTrash::load, SavedTrash::new, "hdws_trash");
            CompoundTag root = saved.get();
            if (root == null) return;
            STORE.clear();
            long now = System.currentTimeMillis();
            for (String key : root.m_128431_()) {
                UUID pid; try { pid = UUID.fromString(key); } catch (IllegalArgumentException ex) { continue; }
                ListTag list = root.m_128437_(key, 10); List<Entry> entries = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag t = list.m_128728_(i);
                    ItemStack s = ItemStack.m_41712_(t.m_128469_("Item"));
                    long exp = t.m_128454_("Expire");
                    if (s.m_41619_() || exp <= now) continue;
                    Entry e = new Entry();
                    e.id = t.m_128454_("Id");
                    e.stack = s;
                    e.expireAtMs = exp;
                    entries.add(e);
                }
                // A player with no surviving entries gets no key, so getLive returns an empty list
                // for them.
                if (!entries.isEmpty()) STORE.put(pid, entries);
                // обновляем генератор id, чтобы не пересечься
                long maxId = 0; for (List<Entry> l : STORE.values()) for (Entry e : l) maxId = Math.max(maxId, e.id);
                // The maximum is recomputed over the whole store after each player, and the
                // counter never moves backwards. For example, with loaded ids 5 and 12 and the
                // counter at 1, the counter becomes 13.
                ID_GEN.set(Math.max(ID_GEN.get(), maxId+1));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * tick counts only END-phase server ticks and is a static field, so it keeps its value across
     * server restarts in the same process. 20*60*5 = 6000 ticks, which is five minutes at 20 ticks
     * per second.
     */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "hdws")
    public static class Lifecycle {
        private static int tick=0;
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onStarting(net.minecraftforge.event.server.ServerStartingEvent e) {
            DeletedItemsStore.loadFrom(e.getServer());
        }
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onTick(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
            if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
            if (++tick % (20*60*5) == 0) { // каждые 5 минут
                DeletedItemsStore.saveAll(e.getServer());
            }
        }
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onStopped(net.minecraftforge.event.server.ServerStoppingEvent e) {
            // The final save keeps entries added since the last periodic save.
            DeletedItemsStore.saveAll(e.getServer());
        }
    }

    /**
     * Writes one list per player under the UUID string. Each element carries Id, Expire and Item,
     * which are the same keys loadFrom reads. Going through getLive also prunes expired entries,
     * and players left with nothing are omitted.
     */
    private static void saveAll(net.minecraft.server.MinecraftServer server) {
        CompoundTag root = new CompoundTag();
        for (Map.Entry<UUID, List<Entry>> en : STORE.entrySet()) {
            List<Entry> live = getLive(en.getKey());
            if (live.isEmpty()) continue;
            ListTag list = new ListTag();
            for (Entry e : live) {
                CompoundTag t = new CompoundTag();
                t.m_128356_("Id", e.id);
                t.m_128356_("Expire", e.expireAtMs);
                CompoundTag item = new CompoundTag();
                e.stack.m_41739_(item);
                t.m_128365_("Item", item);
                list.add(t);
            }
            root.m_128365_(en.getKey().toString(), list);
        }
        saveViaStorage(server, root);
    }

    /**
     * Holds the whole root tag. m_7176_ copies each top-level key of it into the tag it is given.
     * set replaces the root and calls m_77762_.
     */
    private static class SavedTrash extends SavedData {
        private CompoundTag data = new CompoundTag();
        static SavedTrash load(CompoundTag tag) {
            SavedTrash s = new SavedTrash();
            s.data = tag; return s;
        }
        @Override public CompoundTag m_7176_(CompoundTag tag) { for (String k : data.m_128431_()) tag.m_128365_(k, data.m_128423_(k)); return tag; }
        void set(CompoundTag tag){ data = tag; m_77762_(); }
        CompoundTag get(){ return data; }
    }

    // удобные хелперы
    public static UUID idOf(Player p){ return p.m_20148_(); }
}
