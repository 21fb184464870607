/*
 * Keeps a dropped loot bag as a world entity whose contents are rectangular stack records in an
 * 8-column grid, and syncs the owner name to clients for display. packBags sorts incoming stacks
 * by the cell size that LootBagServerBridge reports. It places ordinary stacks with GridPacker and
 * larger ones, clipped to the grid, with a first-fit scan, then opens another bag for whatever is
 * left. Changes made through addEntry or removeEntry recompute bagHeight from the lowest entry
 * edge. On the server the bag snaps down to a supporting surface unless it is already settled,
 * interaction within range sends a sync packet, and entries, owner, age and the settled flag
 * round-trip through NBT.
 */
package com.pribetor.hdws.gear.entity;

import com.pribetor.hdws.gear.GridPacker;
import com.pribetor.hdws.gear.lootbag.LootBagServerBridge;
import com.pribetor.hdws.gear.network.SyncLootBagPacket;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Мешок дропа: сущность, держащая список записей-стеков в сетке.
 *
 * Сетка: 8 колонок × {@link #getBagHeight()} (1..18) рядов. Высота = нижний край самой низкой
 * записи, минимум 1.
 */
public class LootBagEntity extends Entity {

    /**
     * Grid width in cells, and the column count of every occupancy array, which is indexed
     * [row][column].
     */
    private static final int WIDTH = 8;
    /**
     * Row cap for the packing grid and the upper clamp for bagHeight; a stack taller than this, or
     * wider than WIDTH, counts as oversized.
     */
    private static final int MAX_HEIGHT = 18;

    /**
     * Одна «запись» = один непустой стек с занятой прямоугольной областью в сетке.
     */
    public static class Entry {
        /**
         * Starts as the empty stack, so a blank Entry made by the NBT loader is never null before
         * its item is read.
         */
        public ItemStack stack = ItemStack.f_41583_;
        /** Ячейка-якорь в сетке. */
        public int x, y;
        /** Размер стака (in cells). */
        public int w, h;
        /** {@code true} — стак повёрнут на 90° (визуальный w/h переставлены). */
        public boolean rotated;

        public Entry() {}

        public Entry(ItemStack stack, int x, int y, int w, int h, boolean rotated) {
            this.stack = stack; this.x = x; this.y = y; this.w = w; this.h = h; this.rotated = rotated;
        }

        /**
         * Half-open test on the footprint: with x=2 and w=3 the entry covers columns 2, 3 and 4
         * but not 5.
         */
        public boolean covers(int cx, int cy) {
            return cx >= x && cx < x + w && cy >= y && cy < y + h;
        }
    }

    /**
     * getEntries returns this list itself, so changing it outside addEntry and removeEntry leaves
     * bagHeight stale until the next recalculation.
     */
    private final List<Entry> entries = new ArrayList<>();
    private UUID ownerUuid;
    /**
     * The owner name is synced to clients, and the data definition below registers it with an
     * empty default.
     */
    private static final EntityDataAccessor<String> DATA_OWNER_NAME =
        SynchedEntityData.m_135353_(LootBagEntity.class, EntityDataSerializers.f_135030_);
    /**
     * recalcHeight keeps this in 1..MAX_HEIGHT; an empty bag has height 1.
     */
    private int bagHeight = 1;
    /**
     * This class only reads and writes it through NBT and never advances it.
     */
    private int age = 0;
    /**
     * packBags sets this before spawning so the first tick does not snap again; a bag built any
     * other way snaps once on its first server tick.
     */
    private boolean settled = false;

    public LootBagEntity(EntityType<? extends LootBagEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The position is set after the super constructor, so a later snapToSurface starts from x, y,
     * z.
     */
    public LootBagEntity(Level level, double x, double y, double z) {
        this(ModEntities.LOOT_BAG.get(), level);
        this.m_6034_(x, y, z);
    }

    public void setOwner(UUID uuid, String name) {
        this.ownerUuid = uuid;
        setOwnerName(name);
    }

    /** Синхронно с клиентом — управляет текстом над сущностью. */
    public void setOwnerName(String name) {
        // Null is stored as the empty string, so hasOwnerName is false for both null and empty
        // names.
        this.f_19804_.m_135381_(DATA_OWNER_NAME, name == null ? "" : name);
    }

    public String getOwnerName() {
        String name = this.f_19804_.m_135370_(DATA_OWNER_NAME);
        return name == null ? "" : name;
    }

    public boolean hasOwnerName() {
        return !getOwnerName().isEmpty();
    }

    public int getBagHeight() { return bagHeight; }
    public List<Entry> getEntries() { return entries; }

    /**
     * True when the list is empty or every entry holds an empty stack.
     */
    public boolean isEmpty() {
        for (Entry e : entries) if (!e.stack.m_41619_()) return false;
        return true;
    }

    /**
     * Кастомное имя, если задано; иначе — имя с владельцем, а без владельца — стандартное.
     */
    @Override
    public Component m_7755_() {
        Component custom = this.m_7770_();
        if (custom != null) return custom;
        return hasOwnerName()
            ? Component.m_237110_("entity.hdws.loot_bag.named", getOwnerName())
            : super.m_7755_();
    }

    // ======== Раскладка ========

    /** Запись, покрывающая ячейку (cx, cy) или {@code null}. */
    public Entry entryAt(int cx, int cy) {
        // Linear scan in insertion order, so if entries overlap the earliest one added wins; empty
        // stacks never match.
        for (Entry e : entries) if (!e.stack.m_41619_() && e.covers(cx, cy)) return e;
        return null;
    }

    public void addEntry(Entry e) {
        entries.add(e);
        recalcHeight();
    }

    public void removeEntry(Entry e) {
        entries.remove(e);
        recalcHeight();
    }

    /**
     * Example: entries at y=0,h=3 and y=5,h=2 give a bottom of 7, so bagHeight is 7; with no
     * non-empty entries it is 1, and a bottom of 20 is clamped to 18.
     */
    private void recalcHeight() {
        int maxBottom = 0;
        for (Entry e : entries) {
            if (e.stack.m_41619_()) continue;
            maxBottom = Math.max(maxBottom, e.y + e.h);
        }
        bagHeight = Math.max(1, Math.min(maxBottom, MAX_HEIGHT));
    }

    /**
     * Распределяет дроп по сеткам 8×18, создавая несколько мешков при переполнении.
     *
     * Стеки делятся на «нормальные» (≤ 8 c × ≤ 18 r) и «крупные»: нормальные идут через
     * GridPacker.pack, крупные (обрезанные до размеров сетки) — firstFit в свободные места.
     * Не вместившееся переносится в следующий мешок (не более 32 мешков).
     */
    public static List<LootBagEntity> packBags(Level level, double x, double y, double z,
                                               List<ItemStack> loot) {
        List<LootBagEntity> bags = new ArrayList<>();
        List<ItemStack> normal = new ArrayList<>();
        List<ItemStack> oversized = new ArrayList<>();
        for (ItemStack s : loot) {
            // Null and empty stacks are skipped, and kept stacks are copied, so later changes to
            // the caller's stacks do not reach the bags.
            if (s == null || s.m_41619_()) continue;
            int[] size = LootBagServerBridge.cellSize(s);
            if (size[0] <= WIDTH && size[1] <= MAX_HEIGHT) normal.add(s.m_41777_());
            else oversized.add(s.m_41777_());
        }
        if (normal.isEmpty() && oversized.isEmpty()) return bags;

        int guard = 0;
        // Each pass builds one bag, and the guard caps the loop at 32 bags; stacks still unplaced
        // after that are in none of the returned bags.
        while ((!normal.isEmpty() || !oversized.isEmpty()) && guard++ < 32) {
            LootBagEntity bag = new LootBagEntity(level, x, y, z);
            bag.m_146922_(level.f_46441_.m_188501_() * 360f);
            // Snapping happens here at creation, and setting settled on the next line stops the
            // tick from doing it again.
            bag.snapToSurface();
            bag.settled = true;
            // Both placement passes share this occupancy map; normal placements mark their cells,
            // so oversized stacks can only take the cells left free.
            boolean[][] used = new boolean[MAX_HEIGHT][WIDTH];
            List<ItemStack> overflow = new ArrayList<>();
            if (!normal.isEmpty()) {
                // GridPacker gets its own fresh empty grid and returns one placement per stack, in
                // list order, with null where a stack did not fit.
                GridPacker.Placement[] plan = GridPacker.pack(normal, new boolean[MAX_HEIGHT][WIDTH], WIDTH, MAX_HEIGHT);
                for (int i = 0; i < normal.size(); i++) {
                    GridPacker.Placement p = plan[i];
                    ItemStack s = normal.get(i);
                    int[] size = LootBagServerBridge.cellSize(s);
                    if (p != null) {
                        // With rot 1 the footprint is swapped, so a 2×3 stack becomes w=3, h=2 and
                        // its entry is flagged as rotated.
                        int w = p.rot() == 0 ? size[0] : size[1];
                        int h = p.rot() == 0 ? size[1] : size[0];
                        bag.addEntry(new Entry(s, p.x(), p.y(), w, h, p.rot() == 1));
                        for (int dy = 0; dy < h; dy++)
                            for (int dx = 0; dx < w; dx++)
                                used[p.y() + dy][p.x() + dx] = true;
                    } else {
                        // Normal stacks that were not placed become the input for the next bag.
                        overflow.add(s);
                    }
                }
            }
            List<ItemStack> oversizedLeft = new ArrayList<>();
            for (ItemStack s : oversized) {
                int[] size = LootBagServerBridge.cellSize(s);
                // Oversized stacks are clipped and never rotated; for example, a 10×4 stack takes
                // 8×4 cells.
                int w = Math.min(size[0], WIDTH);
                int h = Math.min(size[1], MAX_HEIGHT);
                int[] pos = firstFitIn(used, w, h);
                if (pos != null) {
                    bag.addEntry(new Entry(s, pos[0], pos[1], w, h, false));
                    for (int dy = 0; dy < h; dy++)
                        for (int dx = 0; dx < w; dx++)
                            used[pos[1] + dy][pos[0] + dx] = true;
                } else {
                    oversizedLeft.add(s);
                }
            }
            bags.add(bag);
            // Both lists are replaced by what is left over, and the loop ends once both are empty.
            normal = overflow;
            oversized = oversizedLeft;
        }
        return bags;
    }

    /** Простейший first-fit (top-to-bottom, left-to-right) для крупных стаков. */
    private static int[] firstFitIn(boolean[][] used, int w, int h) {
        // The loop bounds keep the w×h rectangle inside the grid, so the inner loops never index
        // past its edge.
        for (int y = 0; y <= MAX_HEIGHT - h; y++)
            for (int x = 0; x <= WIDTH - w; x++) {
                boolean free = true;
                // The labeled break leaves both inner loops at the first used cell and moves on to
                // the next anchor.
                outer:
                for (int dy = 0; dy < h; dy++)
                    for (int dx = 0; dx < w; dx++)
                        if (used[y + dy][x + dx]) { free = false; break outer; }
                if (free) return new int[]{ x, y };
            }
        return null;
    }

    // ======== Sync ========

    public void sendSyncTo(ServerPlayer sp) {
        SyncLootBagPacket.sendTo(sp, this);
    }

    // ======== Tick ========

    @Override
    public void m_8119_() {
        // Client copies do nothing on tick, so snapping happens only on the server.
        if (this.m_9236_().f_46443_) return;

        // Снаппинг на поверхность при первом тике.
        if (!settled) {
            settled = true;
            snapToSurface();
        }
    }

    /** Опускает сущность вниз до ближайшей поверхности-опоры. */
    public void snapToSurface() {
        // The same server-only guard, so a call on the client does nothing.
        if (this.m_9236_().f_46443_) return;
        double x = this.m_20185_();
        double z = this.m_20189_();
        double y = this.m_20186_();
        // Если стартовая точка внутри твёрдого блока — поднимаемся над ним (до 8 блоков).
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Up to 8 steps: while the block at the current height has a collision shape whose top is
        // above y+0.01, y moves up to the next block and that block is checked.
        for (int i = 0; i < 8; i++) {
            cursor.m_122169_(x, y + 0.01, z);
            VoxelShape shape = this.m_9236_().m_8055_(cursor)
                .m_60812_(this.m_9236_(), cursor);
            if (!shape.m_83281_() && shape.m_83215_().f_82292_ + cursor.m_123342_() > y + 0.01) {
                y = cursor.m_123342_() + 1.0;
            } else { break; }
        }
        // Рейкаст вниз на поиск первой опоры.
        Vec3 from = new Vec3(x, y, z);
        // The ray reaches 16 blocks down, stops on block collision shapes and ignores fluids.
        Vec3 to   = new Vec3(x, y - 16.0, z);
        HitResult hit = this.m_9236_().m_45547_(
            new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // On a block hit the bag sits 0.02 above the hit point; on a miss it stays at the raised
        // start height.
        double targetY = hit.m_6662_() == HitResult.Type.BLOCK
            ? hit.m_82450_().f_82480_ + 0.02 : y;
        this.m_6034_(x, targetY, z);
        this.m_20256_(Vec3.f_82478_);
    }

    // ======== Crush / interact ========

    @Override public boolean m_6087_() { return true; }   // можно навести курсор
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6097_() { return false; }

    /**
     * The box is 0.48 wide and 0.30 tall, rises from the entity's feet and is centred on x and z.
     */
    @Override
    public AABB m_6921_() {
        // Небольшая рамка вокруг мешка.
        return new AABB(
            m_20185_() - 0.24, m_20186_(),         m_20189_() - 0.24,
            m_20185_() + 0.24, m_20186_() + 0.30,  m_20189_() + 0.24);
    }

    /**
     * On the client the call only reports success; on the server, only a ServerPlayer in range
     * receives a sync packet.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (this.m_9236_().f_46443_) return InteractionResult.m_19078_(true);
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.m_19078_(false);
        // The check uses squared distance, so the limit is 5.5 blocks: a player 6 blocks away (36
        // > 30.25) is refused.
        if (sp.m_20280_(this) > 5.5 * 5.5) return InteractionResult.m_19078_(false);
        sendSyncTo(sp);
        return InteractionResult.SUCCESS;
    }

    // ======== NBT ========

    @Override protected void m_8097_() {
        // The empty default matches what setOwnerName stores for a null name.
        this.f_19804_.m_135372_(DATA_OWNER_NAME, "");
    }

    /**
     * Loading replaces the whole list and drops stacks that decode as empty, and recalcHeight runs
     * last so bagHeight matches the loaded entries.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        entries.clear();
        ListTag list = tag.m_128437_("Entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Entry e = new Entry();
            // Items go through LargeStackCodec on both load and save, so the two calls must stay
            // paired.
            e.stack = LargeStackCodec.load(t.m_128469_("Item"));
            e.x = t.m_128445_("X"); e.y = t.m_128445_("Y");
            e.w = t.m_128445_("W"); e.h = t.m_128445_("H");
            e.rotated = t.m_128471_("Rot");
            if (!e.stack.m_41619_()) entries.add(e);
        }
        setOwnerName(tag.m_128461_("OwnerName"));
        // The owner UUID is only overwritten when the tag holds one; otherwise the current value
        // stays.
        if (tag.m_128403_("OwnerUUID")) ownerUuid = tag.m_128342_("OwnerUUID");
        age = tag.m_128451_("Age");
        settled = tag.m_128471_("Settled");
        recalcHeight();
    }

    /**
     * Every entry in the list is written, including any with an empty stack, which the loader then
     * discards.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : entries) {
            CompoundTag t = new CompoundTag();
            t.m_128365_("Item", LargeStackCodec.save(e.stack));
            // Coordinates and sizes are narrowed to bytes, which keeps values only up to 127.
            t.m_128344_("X", (byte) e.x); t.m_128344_("Y", (byte) e.y);
            t.m_128344_("W", (byte) e.w); t.m_128344_("H", (byte) e.h);
            t.m_128379_("Rot", e.rotated);
            list.add(t);
        }
        tag.m_128365_("Entries", list);
        tag.m_128359_("OwnerName", getOwnerName());
        // The UUID tag is left out when no owner is set, which matches the conditional read in the
        // loader.
        if (ownerUuid != null) tag.m_128362_("OwnerUUID", ownerUuid);
        tag.m_128405_("Age", age);
        tag.m_128379_("Settled", settled);
    }
}
