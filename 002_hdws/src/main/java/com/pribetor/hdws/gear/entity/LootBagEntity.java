/*
 * Holds a dead player's loot as placed items on a small grid of at most 8 columns by 18 rows, kept
 * as a list of Entry records whose positions and footprints are in cells. packBags splits a loot
 * list into as many bags as needed, using GridPacker for items that fit the grid and a first-fit
 * scan for larger ones. Each bag's bagHeight is recomputed whenever entries are added, removed or
 * loaded. On the server the bag settles onto the ground on its first tick, and a nearby player who
 * interacts with it is sent the contents through SyncLootBagPacket.
 */
package com.pribetor.hdws.gear.entity;

import com.pribetor.hdws.gear.GridPacker;
import com.pribetor.hdws.gear.lootbag.LootBagServerBridge;
import com.pribetor.hdws.gear.network.SyncLootBagPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The loot bag — a real entity that stores loot on its own small grid,
 * separate from the player's stash. Interacting with it within reach syncs
 * the contents to the client.
 */
public class LootBagEntity extends Entity {

    /** One placed item: (x,y) is its top-left cell, (w,h) its footprint in cells. */
    public static class Entry {
        /**
         * Starts as the empty stack so a freshly built Entry counts as empty until its fields are
         * filled, as loading does.
         */
        public ItemStack stack = ItemStack.f_41583_;
        /**
         * w and h are already swapped for rotated placements, so covers and the height calculation
         * never need to look at rotated.
         */
        public int x, y, w, h;
        public boolean rotated;
        public Entry() {}
        public Entry(ItemStack s, int x, int y, int w, int h, boolean rotated) {
            this.stack = s; this.x = x; this.y = y; this.w = w; this.h = h; this.rotated = rotated;
        }
        /**
         * Half-open test: an entry at x=2 with w=3 covers columns 2, 3 and 4 but not 5.
         */
        public boolean covers(int cx, int cy) {
            return cx >= x && cx < x + w && cy >= y && cy < y + h;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Null until setOwner is called or a saved UUID is loaded; saving skips the tag while it is
     * null.
     */
    @Nullable private UUID ownerUuid;
    private String ownerName = "";
    /** Used grid height in rows: bottom edge of the lowest item, clamped to 1..18. */
    private int bagHeight = 1;
    private int age = 0;
    /**
     * Set on the first server tick's ground snap and saved, so a reloaded bag does not snap again.
     */
    private boolean settled = false;

    public LootBagEntity(EntityType<? extends LootBagEntity> type, Level level) {
        super(type, level);
    }

    public LootBagEntity(Level level, double x, double y, double z) {
        this(ModEntities.LOOT_BAG.get(), level);
        this.m_6034_(x, y, z);
    }

    // --- Owner / contents -----------------------------------------------------

    public void setOwner(UUID uuid, String name) {
        this.ownerUuid = uuid;
        // A null name is stored as an empty string so saving always has a string to write.
        this.ownerName = name == null ? "" : name;
    }

    public String getOwnerName() { return ownerName; }

    public int getBagHeight() { return bagHeight; }
    /**
     * Returns the live list: changes made through it do not update bagHeight, while addEntry and
     * removeEntry do.
     */
    public List<Entry> getEntries() { return entries; }

    public boolean isEmpty() {
        for (Entry e : entries) if (!e.stack.m_41619_()) return false;
        return true;
    }

    /** The entry whose footprint covers this cell, or null (empty space). */
    @Nullable
    public Entry entryAt(int cx, int cy) {
        // Entries with empty stacks are skipped; if footprints overlap, the first in list order
        // wins.
        for (Entry e : entries) if (!e.stack.m_41619_() && e.covers(cx, cy)) return e;
        return null;
    }

    public void addEntry(Entry e) { entries.add(e); recalcHeight(); }
    public void removeEntry(Entry e) { entries.remove(e); recalcHeight(); }

    /**
     * Example: items at y=0 with h=2 and at y=5 with h=3 give maxBottom 8, so bagHeight is 8; with
     * no non-empty items it falls back to 1.
     */
    private void recalcHeight() {
        int maxBottom = 0;
        for (Entry e : entries) {
            if (e.stack.m_41619_()) continue;
            maxBottom = Math.max(maxBottom, e.y + e.h);
        }
        this.bagHeight = Math.max(1, Math.min(maxBottom, 18));
    }

    /**
     * Packs a death's loot into one or more bags. Items are placed on a
     * virtual (8 x 18) grid via GridPacker; overflow that doesn't fit spills
     * into a fresh bag, up to 32 bags.
     */
    public static List<LootBagEntity> packBags(Level level, double x, double y, double z,
                                               List<ItemStack> loot) {
        List<LootBagEntity> bags = new ArrayList<>();
        List<ItemStack> normal = new ArrayList<>();
        List<ItemStack> oversized = new ArrayList<>();
        // Null and empty stacks are dropped, and every kept stack is copied, so the bags never
        // share stacks with the caller's list.
        for (ItemStack s : loot) {
            if (s == null || s.m_41619_()) continue;
            int[] size = LootBagServerBridge.cellSize(s);
            // An item is oversized if either dimension exceeds the grid, for example a 10x2 or a
            // 3x20 item.
            if (size[0] <= 8 && size[1] <= 18)
                normal.add(s.m_41777_());
            else oversized.add(s.m_41777_());   // wider than 8 cols OR taller than 18 rows
        }
        if (normal.isEmpty() && oversized.isEmpty()) return bags;

        // Each pass fills one bag; the guard stops after 32 bags, and anything still unplaced then
        // ends up in no bag.
        int guard = 0;
        while ((!normal.isEmpty() || !oversized.isEmpty()) && guard++ < 32) {
            LootBagEntity bag = new LootBagEntity(level, x, y, z);
            bag.m_146922_(level.f_46441_.m_188501_() * 360f);
            // Occupancy grid indexed [row][column], shared by both placement phases so oversized
            // items avoid cells taken by normal ones.
            boolean[][] used = new boolean[18][8];
            List<ItemStack> overflow = new ArrayList<>();
            // Normal items: placed by the shared packer.
            if (!normal.isEmpty()) {
                // The packer gets a fresh empty grid since nothing is placed in this bag yet;
                // plan[i] is the placement for normal.get(i), or null when it did not fit.
                GridPacker.Placement[] plan = GridPacker.pack(
                        normal, new boolean[18][8],
                        8, 18);
                for (int i = 0; i < normal.size(); i++) {
                    GridPacker.Placement p = plan[i];
                    ItemStack s = normal.get(i);
                    int[] size = LootBagServerBridge.cellSize(s);
                    if (p != null) {
                        // A rotation of 1 swaps the footprint: a 2x3 item placed rotated takes 3
                        // columns and 2 rows.
                        int w = p.rot() == 0 ? size[0] : size[1];
                        int h = p.rot() == 0 ? size[1] : size[0];
                        bag.addEntry(new Entry(s, p.x(), p.y(), w, h, p.rot() == 1));
                        for (int dy = 0; dy < h; dy++)
                            for (int dx = 0; dx < w; dx++) used[p.y() + dy][p.x() + dx] = true;
                    } else overflow.add(s);
                }
            }
            // Oversized items: clamped to the grid, first free spot in this bag only.
            List<ItemStack> oversizedLeft = new ArrayList<>();
            for (ItemStack s : oversized) {
                int[] size = LootBagServerBridge.cellSize(s);
                // Oversized footprints are clamped, so a 10x3 item takes 8x3 cells; they are never
                // rotated, and one that finds no gap waits for the next bag.
                int w = Math.min(size[0], 8), h = Math.min(size[1], 18);
                int[] pos = firstFitIn(used, w, h);
                if (pos != null) {
                    bag.addEntry(new Entry(s, pos[0], pos[1], w, h, false));
                    for (int dy = 0; dy < h; dy++)
                        for (int dx = 0; dx < w; dx++) used[pos[1] + dy][pos[0] + dx] = true;
                } else oversizedLeft.add(s);
            }
            // The bag is added even when this pass placed nothing in it.
            bags.add(bag);
            // This pass's leftovers become the input of the next bag.
            normal = overflow;
            oversized = oversizedLeft;
        }
        return bags;
    }

    /** First free top-left (x,y) that fits a w x h footprint on a cell[y][x] grid, or null. */
    private static int[] firstFitIn(boolean[][] used, int w, int h) {
        // Scans row by row, then column by column, so the topmost and then leftmost free spot
        // wins; the 18 - h and 8 - w bounds keep the footprint inside the grid.
        for (int y = 0; y <= 18 - h; y++) {
            for (int x = 0; x <= 8 - w; x++) {
                boolean free = true;
                for (int dy = 0; dy < h && free; dy++)
                    for (int dx = 0; dx < w; dx++) if (used[y + dy][x + dx]) { free = false; break; }
                if (free) return new int[]{x, y};
            }
        }
        return null;
    }

    /** Push current contents to a player for the viewer. */
    public void sendSyncTo(ServerPlayer sp) {
        SyncLootBagPacket.sendTo(sp, this);
    }

    // --- Entity behaviour -----------------------------------------------------

    @Override
    public void m_8119_() {
        // Only the server settles the bag; the client returns at once.
        if (m_9236_().f_46443_) return;
        if (!settled) {
            settled = true;
            // The flag is set before snapping so the snap runs at most once per bag.
            snapToGround();
        }
    }

    /** Drop onto the first colliding block within 4 blocks below us. */
    private void snapToGround() {
        // The ray runs from one block above to four below, ignoring fluids, so a bag spawned in
        // water drops to the block beneath rather than resting on the surface.
        Vec3 from = new Vec3(m_20185_(), m_20186_() + 1.0D, m_20189_());
        Vec3 to = new Vec3(m_20185_(), m_20186_() - 4.0D, m_20189_());
        HitResult hit = m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            // Only Y changes; with no block in range the bag stays where it spawned.
            m_6034_(m_20185_(), hit.m_82450_().f_82480_, m_20189_());
        }
    }

    @Override
    public boolean m_6087_() { return true; }

    @Override
    public boolean m_5829_() { return false; }

    @Override
    public boolean m_6097_() { return false; }

    /** Small culling box around the bag. */
    @Override
    public AABB m_6921_() {
        return new AABB(
                m_20185_() - 0.24, m_20186_(), m_20189_() - 0.24, m_20185_() + 0.24, m_20186_() + 0.30, m_20189_() + 0.24);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (m_9236_().f_46443_) return InteractionResult.m_19078_(true);
        // 30.25 is a squared distance, so the reach limit is 5.5 blocks.
        if (player instanceof ServerPlayer sp && sp.m_20280_(this) <= 30.25) {
            sendSyncTo(sp);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.m_19078_(false);
    }

    // --- Data / persistence ---------------------------------------------------

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Clearing first keeps a reload from appending to entries already held.
        entries.clear();
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Entry e = new Entry();
            e.stack = ItemStack.m_41712_(t.m_128469_("Item"));
            e.x = t.m_128445_("X"); e.y = t.m_128445_("Y");
            e.w = t.m_128445_("W"); e.h = t.m_128445_("H");
            e.rotated = t.m_128471_("Rot");
            // Entries whose item loads as an empty stack are dropped.
            if (!e.stack.m_41619_()) entries.add(e);
        }
        ownerName = tag.m_128461_("OwnerName");
        if (tag.m_128403_("OwnerUUID")) ownerUuid = tag.m_128342_("OwnerUUID");
        age = tag.m_128451_("Age");
        settled = tag.m_128471_("Settled");
        // bagHeight is not saved; it is rebuilt from the loaded entries.
        recalcHeight();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : entries) {
            CompoundTag t = new CompoundTag();
            t.m_128365_("Item", e.stack.m_41739_(new CompoundTag()));
            // Positions and sizes are stored as bytes; grid values of at most 18 fit easily.
            t.m_128344_("X", (byte) e.x); t.m_128344_("Y", (byte) e.y);
            t.m_128344_("W", (byte) e.w); t.m_128344_("H", (byte) e.h);
            t.m_128379_("Rot", e.rotated);
            list.add(t);
        }
        tag.m_128365_("Entries", list);
        tag.m_128359_("OwnerName", ownerName);
        if (ownerUuid != null) tag.m_128362_("OwnerUUID", ownerUuid);
        tag.m_128405_("Age", age);
        tag.m_128379_("Settled", settled);
    }
}
