/*
 * Runs a loot crate as a GeckoLib-animated block entity whose state moves from locked, through a
 * shared search delay, to a rolled loot grid, and back to locked after a respawn delay. Opening
 * the crate may first start a signal countdown, and the opener is kicked until it runs out. After
 * that, openFor starts the global search, and serverTick then calls rollLoot to draw weighted
 * templates, size a grid and pack the stacks into it. serverTick also reveals one stack at a time
 * to each open session. Per-player views go out as SyncCratePacket, phase and signal state as
 * block update tags, and settings and templates are written to NBT.
 */
package com.pribetor.hdws.crate;

import com.pribetor.hdws.config.HdwsConfig;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridPacker;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.SyncCratePacket;
import com.pribetor.hdws.gear.network.SyncCrateSettingsPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.rarity.Rarity;
import com.pribetor.hdws.rarity.RarityConfig;
import com.pribetor.hdws.sound.ModSounds;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Phases follow from lootedAt and globalSearchEnd: both negative means locked, a non-negative
 * globalSearchEnd means the shared search is running, and a non-negative lootedAt means loot
 * exists.
 */
public class LootCrateBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Held in ticks. setConfig and applyPreset clamp a value in seconds and multiply it by 20, and
     * the settings sync and presets divide by 20 again.
     */
    private int respawnTicks = CrateConstants.DEFAULT_RESPAWN_SEC * 20;
    /**
     * setConfig and applyPreset keep minItems <= maxItems by swapping, while loading lowers
     * minItems to maxItems instead.
     */
    private int minItems = CrateConstants.DEFAULT_MIN_ITEMS, maxItems = CrateConstants.DEFAULT_MAX_ITEMS;

    /**
     * One loot pool entry. stack is copied on each roll, never handed out itself. chance is a
     * relative weight for rollPool's draw, with a floor of TEMPLATE_WEIGHT_FLOOR, not an
     * independent probability. quantities feeds LootQuantityChance.roll.
     */
    public static class Template {
        public ItemStack stack = ItemStack.f_41583_;
        public float chance = CrateConstants.DEFAULT_CHANCE;
        public Rarity rarity = Rarity.COMMON;
        public java.util.List<LootQuantityChance> quantities = java.util.List.of();
    }

    private final java.util.List<Template> templates = new java.util.ArrayList<>();

    /**
     * Returns the live list, not a copy.
     */
    public java.util.List<Template> getTemplates() { return templates; }

    private boolean signalEnabled = false;
    private int signalSeconds = CrateConstants.DEFAULT_SIGNAL_SECONDS;
    private final CrateSignalTimer signalTimer = new CrateSignalTimer();
    /**
     * The three clientSignal fields are only meaningful on the client: the waiting flag, the
     * remaining ticks at receipt and the game time they arrived.
     */
    private boolean clientSignalWaiting = false;
    private long clientSignalRemaining = 0;
    private long clientSignalReceivedAt = 0;
    /**
     * Last whole signal second for which a block update was sent. -1 makes the next countdown tick
     * send one.
     */
    private int lastSignalSecond = -1;
    /**
     * Stacks whose rarity ordinal is at or above searchSlowdownFrom take extra search time; see
     * searchExtraTicks.
     */
    private Rarity searchSlowdownFrom = CrateConstants.DEFAULT_SEARCH_SLOWDOWN_FROM;
    private int searchSlowdownStepTicks = CrateConstants.DEFAULT_SEARCH_SLOWDOWN_STEP_TICKS;

    private int gridW = 1, gridH = 1;
    /**
     * Replaced as a whole by rollLoot, reset and reflowConfigLayout, so callers must not keep an
     * old reference from getGrid.
     */
    private GridInventory grid;

    /**
     * Game time at which loot was rolled, or -1 while the crate is locked.
     */
    private long lootedAt = -1;
    /**
     * Per player, the slot indices (x + y * gridW of a stack's top-left cell) that player has
     * already revealed.
     */
    private final Map<UUID, Set<Integer>> discovered = new HashMap<>();
    /**
     * Game time at which the shared search ends and loot is rolled, or -1 when no search is
     * running.
     */
    private long globalSearchEnd = -1;
    /**
     * Starts at -1 so the first tick compares it with the current config layout revision.
     */
    private long configLayoutRevision = -1L;

    /**
     * One entry per player with the crate open. lastAction drives the idle kick, and
     * searchingSlot/searchEnd track the single stack currently being revealed (-1 when none).
     */
    private static class Session {
        long lastAction;
        int searchingSlot = -1;
        long searchEnd = -1;
    }

    private final Map<UUID, Session> sessions = new HashMap<>();

    public boolean isGlobalSearching(){ return globalSearchEnd >= 0; }
    /**
     * True once loot exists and the shared search is over; the empty-loot case counts too.
     */
    public boolean isLootedPhase(){ return lootedAt >= 0 && globalSearchEnd < 0; }

    public boolean supportsSignal(){ return crateType.supportsSignal(); }
    public boolean signalEnabled(){ return supportsSignal() && signalEnabled; }
    public int signalSeconds(){ return signalSeconds; }
    /**
     * On the client the flag comes from the last update tag. On the server, waiting means a signal
     * countdown has started while the crate is still locked and no search is running.
     */
    public boolean waitingForSignal(){
        if (f_58857_ != null && f_58857_.f_46443_) return clientSignalWaiting;
        return signalEnabled() && signalTimer.started() && lootedAt < 0 && globalSearchEnd < 0;
    }
    public long signalRemainingTicks(){
        if (f_58857_ == null) return 0;
        // The client estimates the remaining time from the value it received minus the time
        // elapsed since then, floored at 0. For example, 100 ticks received at game time 500 reads
        // as 70 at time 530.
        if (f_58857_.f_46443_) return Math.max(0, clientSignalRemaining - (f_58857_.m_46467_() - clientSignalReceivedAt));
        return signalTimer.remaining(f_58857_.m_46467_());
    }

    private final RawAnimation animLock;
    private final RawAnimation animLow;
    private final RawAnimation animFull;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final CrateType crateType;

    /**
     * Animation names are built from the crate type id, and the 1x1 grid is an empty placeholder
     * until loot is rolled or loaded.
     */
    public LootCrateBlockEntity(BlockPos pos, BlockState state) {
        super(ModCrateBlockEntities.LOOT_CRATE.get(), pos, state);
        this.crateType = CrateType.of(state.m_60734_());
        String p = "animation.hdws." + crateType.id() + ".";
        this.animLock = RawAnimation.begin().thenPlayAndHold(p + "lock_1");
        this.animLow  = RawAnimation.begin().thenPlayAndHold(p + "low_open_1");
        this.animFull = RawAnimation.begin().thenPlayAndHold(p + "full_open_1_0");
        this.grid = new GridInventory(gridW, gridH);
    }

    public CrateType crateType(){ return crateType; }

    public GridInventory getGrid(){ return grid; }
    public int gridWidth(){ return gridW; }
    public int gridHeight(){ return gridH; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks into the held animation for visualPhase: 1 plays the low open, 2 the
        // full open, and anything else the lock.
        controllers.add(
                new AnimationController<>(this, "crate_controller", 5, state ->
                        state.setAndContinue(switch (visualPhase) {
                            case 1 -> animLow;
                            case 2 -> animFull;
                            default -> animLock;
                        })
                )
        );
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * Returns 2 when loot was rolled and the grid is now empty, 0 while locked with no search, and
     * 1 otherwise. That covers the running search and looted crates that still hold items.
     */
    private int computePhase(){
        if (lootedAt >= 0 && grid.isEmpty()) return 2;
        if (lootedAt < 0 && globalSearchEnd < 0) return 0;
        return 1;
    }

    /**
     * Sends a block update only when the phase actually changes, and only on the server. Flag 3
     * makes clients receive the tag built by m_5995_.
     */
    private void bumpPhase(){
        int p = computePhase();
        if (p != visualPhase) {
            visualPhase = p;
            if (f_58857_ != null && !f_58857_.f_46443_)
                f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
        }
    }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    /**
     * Carries the phase plus the signal state, so the client can animate and show the countdown
     * without receiving the loot.
     */
    @Override public CompoundTag m_5995_() { CompoundTag t = new CompoundTag(); t.m_128344_("Phase", (byte)computePhase()); t.m_128379_("SignalEnabled", signalEnabled()); t.m_128379_("SignalWaiting", waitingForSignal()); t.m_128356_("SignalRemaining", signalRemainingTicks()); return t; }
    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) { handleUpdateTag(packet.m_131708_()); }
    /**
     * A missing Phase falls back to 0. The receipt time is stored so signalRemainingTicks can keep
     * counting down between updates.
     */
    @Override public void handleUpdateTag(CompoundTag tag) { visualPhase = tag.m_128441_("Phase") ? tag.m_128445_("Phase") : 0; signalEnabled = tag.m_128471_("SignalEnabled"); clientSignalWaiting = tag.m_128471_("SignalWaiting"); clientSignalRemaining = Math.max(0, tag.m_128454_("SignalRemaining")); clientSignalReceivedAt = f_58857_ == null ? 0 : f_58857_.m_46467_(); }

    /**
     * On the server this is the last phase announced by bumpPhase. On the client it comes from the
     * update tag.
     */
    private int visualPhase = 0;

    /**
     * Each tick runs in this order: config reflow, signal countdown updates, end of the shared
     * search, per-session reveal and idle checks, respawn, and a final phase check.
     */
    public static void serverTick(LootCrateBlockEntity be) {
        var level = be.m_58904_();
        if (level == null || level.f_46443_) return;
        be.reflowConfigLayout();
        long now = level.m_46467_();

        // Rounds the remaining ticks up to whole seconds: 21 ticks give 2, 20 give 1 and 0 gives
        // 0. A block update goes out only when that displayed second changes.
        int signalSecond = (int) ((be.signalRemainingTicks() + 19) / 20);
        if (be.waitingForSignal() && signalSecond != be.lastSignalSecond) {
            be.lastSignalSecond = signalSecond;
            level.m_7260_(be.m_58899_(), be.m_58900_(), be.m_58900_(), 3);
        }

        // The shared search has ended. globalSearchEnd is cleared before rollLoot so the crate
        // counts as looted and the syncs below send the grid.
        if (be.globalSearchEnd >= 0 && now >= be.globalSearchEnd) {
            be.globalSearchEnd = -1;
            be.rollLoot(now);
            be.m_6596_();
            be.bumpPhase();

            // Iterates over a copy because sendPlayerSync can kick a player, which removes the
            // entry from sessions.
            for (UUID u : new java.util.ArrayList<>(be.sessions.keySet())) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(u);
                if (p != null) be.sendPlayerSync(p);
            }
        }

        if (!be.sessions.isEmpty()) {
            var it = be.sessions.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(en.getKey());
                // Sessions of players no longer online are dropped silently.
                if (p == null) { it.remove(); continue; }
                Session s = en.getValue();
                // The entry is removed through the iterator first. kickPlayer also removes it from
                // the map, which would otherwise break this iteration.
                if (now - s.lastAction >= CrateConstants.CRATE_KICK_TICKS) { it.remove(); be.kickPlayer(p); continue; }
                // Per-item reveals wait until the shared search is over.
                if (be.globalSearchEnd >= 0) continue;

                if (s.searchingSlot >= 0) {
                    // The search finished: the slot becomes visible to this player only, and the
                    // session is free to pick the next slot on a later tick.
                    if (now >= s.searchEnd) {
                        be.discoveredFor(en.getKey()).add(s.searchingSlot);
                        s.searchingSlot = -1; s.searchEnd = -1;
                        be.m_6596_(); be.sendPlayerSync(p);
                    }
                } else {
                    // The next slot in reveal order that this player has not seen, or -1 when all
                    // are revealed.
                    int next = be.nextUndiscoveredSlot(en.getKey());
                    if (next >= 0) {
                        s.searchingSlot = next;
                        // Base time is ITEM_SEARCH_MIN_TICKS plus a random 0 to 47 ticks, and rare
                        // stacks add more. For example, a random value of 10 plus a stack two
                        // rarity steps over the threshold, with a step of 20, gives
                        // ITEM_SEARCH_MIN_TICKS + 10 + 60.
                        int baseTicks = CrateConstants.ITEM_SEARCH_MIN_TICKS + level.f_46441_.m_188503_(48);
                        GridStack searched = be.gridStackBySlot(next);
                        int extraTicks = searched == null ? 0 : be.searchExtraTicks(searched.getStack());
                        s.searchEnd = now + baseTicks + extraTicks;
                        be.sendPlayerSync(p);
                    }
                }
            }
        }

        // The respawn delay counts from the loot roll, whether or not items remain.
        if (be.lootedAt >= 0 && now - be.lootedAt >= be.respawnTicks) be.reset(now);

        be.bumpPhase();
    }

    /**
     * Runs once per change of the config layout revision. An empty grid only records the new
     * revision. Otherwise the stacks are re-laid out, and the grid grows if some no longer fit.
     */
    private void reflowConfigLayout() {
        if (this.configLayoutRevision == HdwsConfig.layoutRevision()) return;
        this.configLayoutRevision = HdwsConfig.layoutRevision();
        if (this.grid.isEmpty()) return;

        // Old slots are keyed by object identity so each stack maps to its own slot. They are
        // taken before reflow, while gridW is still the old width.
        Map<GridStack, Integer> oldSlots = new IdentityHashMap<>();
        for (GridStack stack : this.grid.getItems()) oldSlots.put(stack, slotOf(stack));
        List<GridStack> overflow = this.grid.reflow();
        if (!overflow.isEmpty()) {
            int width = this.gridW;
            int height = this.gridH;
            for (GridStack stack : overflow) {
                // Each overflowing stack gets a band of its own. Width covers its short side and
                // height grows by its long side, so a 2x3 overflow adds 3 rows and needs width >=
                // 2.
                width = Math.max(width, Math.min(stack.getWidth(), stack.getHeight()));
                height = Math.addExact(height, Math.max(stack.getWidth(), stack.getHeight()));
            }
            GridInventory expanded = new GridInventory(width, height);
            expanded.getItems().addAll(this.grid.getItems());
            expanded.getItems().addAll(overflow);
            List<GridStack> remaining = expanded.reflow();
            // Expanding is meant to always fit. If packing still fails, the old grid stays in
            // place and the tick fails.
            if (!remaining.isEmpty()) throw new IllegalStateException("Expanded crate grid cannot hold its loot");
            this.grid = expanded;
            this.gridW = width;
            this.gridH = height;
        }

        // Translates each player's revealed slots from old to new positions. slotOf now uses the
        // possibly new gridW, which is why gridW is updated before this step.
        discovered.replaceAll((playerId, old) -> {
            Set<Integer> remapped = new HashSet<>();
            for (GridStack stack : this.grid.getItems()) {
                if (old.contains(oldSlots.get(stack))) remapped.add(slotOf(stack));
            }
            return remapped;
        });
        // Search progress is dropped because the slot numbers it referred to may no longer exist.
        for (Session session : sessions.values()) {
            session.searchingSlot = -1;
            session.searchEnd = -1;
        }
        m_6596_();
        for (UUID uuid : new java.util.ArrayList<>(sessions.keySet())) {
            ServerPlayer player = f_58857_.m_7654_().m_6846_().m_11259_(uuid);
            if (player != null) sendPlayerSync(player);
        }
    }

    /**
     * Draws distinct templates by weighted sampling without replacement. Templates with empty
     * stacks are ignored, and the client side gets an empty list.
     */
    private java.util.List<ItemStack> rollPool(){
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        if (f_58857_ == null || f_58857_.f_46443_) return out;

        java.util.List<Template> entries = new java.util.ArrayList<>();
        java.util.List<Float> weights = new java.util.ArrayList<>();

        for (Template t : templates) {
            if (t.stack.m_41619_()) continue;
            entries.add(t);
            weights.add(Math.max(CrateConstants.TEMPLATE_WEIGHT_FLOOR, t.chance));
        }
        if (entries.isEmpty()) return out;

        int poolSize = entries.size();
        int span = Math.max(1, maxItems - minItems + 1);
        // The target count is uniform in [minItems, maxItems], then clamped to the global limits
        // and to the number of usable templates. This way no template has to be drawn twice.
        int target = minItems + f_58857_.f_46441_.m_188503_(span);
        target = Math.max(CrateConstants.MIN_ITEMS, Math.min(CrateConstants.MAX_ITEMS, target));
        target = Math.min(target, poolSize);

        for (int i = 0; i < target && !entries.isEmpty(); i++) {
            float total = 0f;
            for (float w : weights) total += w;
            // r falls in [0, total). With weights 0.5, 0.3 and 0.2 and r = 0.65, the walk passes
            // index 0 (r becomes 0.15) and stops at index 1. The last index is never tested, so it
            // absorbs any float rounding left in r.
            float r = f_58857_.f_46441_.m_188501_() * total;

            int idx = 0;
            for (; idx < weights.size() - 1; idx++) {
                if (r <= weights.get(idx)) break;
                r -= weights.get(idx);
            }
            Template selected = entries.remove(idx);
            ItemStack loot = selected.stack.m_41777_();
            // The template's own stack count is passed as the baseline for the quantity roll.
            loot.m_41764_(LootQuantityChance.roll(selected.quantities, loot.m_41613_(), f_58857_.f_46441_));
            out.add(loot);
            // The drawn entry and its weight are removed together so the two lists stay aligned.
            weights.remove(idx);
        }
        return out;
    }

    // Picks the grid size with the lowest penalty score that still fits every stack
    private static int[] fitGridDims(java.util.List<ItemStack> stacks) {
        // Total item area is a lower bound. Sizes with less area are skipped before any packing is
        // tried.
        int area = 0;
        for (ItemStack s : stacks) { GridItemProperties.Size sz = GridItemProperties.get(s); area += sz.width() * sz.height(); }

        int bestW = -1, bestH = -1;
        long bestScore = Long.MAX_VALUE;

        for (int w = 1; w <= CrateConstants.MAX_GRID_W; w++) {
            for (int h = 1; h <= CrateConstants.MAX_GRID_H; h++) {
                if (w * h < area) continue;
                boolean[][] cells = new boolean[h][w];
                GridPacker.Placement[] pl = GridPacker.pack(stacks, cells, w, h);
                boolean allFit = true;
                int rotUsed = 0;
                for (GridPacker.Placement pp : pl) {
                    if (pp == null) { allFit = false; break; }
                    if (pp.rot() != 0) rotUsed++;
                }
                if (!allFit) continue;

                long score = 0;
                int cells2 = w * h;
                int wasted = cells2 - area;
                // Each wasted cell costs 1000. Rows beyond 9 cost 10000 each, missing columns
                // below width 4 cost 3000, extra height over width costs 1000 per row, the
                // width-height gap costs 100 and each rotated placement costs 10. For area 6, if
                // everything packs: 6x1 scores 500, 4x2 scores 2200, 3x2 scores 3100 and 2x3
                // scores 7100.
                score += wasted * 1000L;

                int verticalPenalty = Math.max(0, h - w);
                int narrowPenalty = Math.max(0, 4 - w);
                int aspectPenalty = Math.abs(w - h);
                int hardCap = 9;
                int overHardCap = Math.max(0, h - hardCap);

                score += overHardCap * 10000L;
                score += narrowPenalty * 3000L;
                score += verticalPenalty * 1000L;
                score += aspectPenalty * 100L;
                score += rotUsed * 10L;

                // On equal scores the wider grid wins.
                if (score < bestScore || (score == bestScore && w > bestW)) {
                    bestScore = score;
                    bestW = w;
                    bestH = h;
                }
            }
        }

        // Nothing fits within the size limits, so every stack gets its own band. Sizes 2x3 and 1x4
        // give height 3 + 4 = 7 and width max(MAX_GRID_W, 2, 1).
        if (bestW < 0) {
            int width = CrateConstants.MAX_GRID_W;
            int height = 0;
            for (ItemStack s : stacks) {
                GridItemProperties.Size sz = GridItemProperties.get(s);
                width = Math.max(width, Math.min(sz.width(), sz.height()));
                height = Math.addExact(height, Math.max(sz.width(), sz.height()));
            }
            return new int[]{width, Math.max(1, height)};
        }
        return new int[]{bestW, bestH};
    }

    /**
     * Each roll clears every player's discoveries. An empty pool still marks the crate as looted,
     * so the respawn timer runs and the phase turns to 2.
     */
    private void rollLoot(long now) {
        java.util.List<ItemStack> chosen = rollPool();
        discovered.clear();

        if (chosen.isEmpty()) {
            gridW = 1; gridH = 1;
            grid = new GridInventory(gridW, gridH);
            lootedAt = now;
            return;
        }

        int[] dims = fitGridDims(chosen);
        gridW = dims[0]; gridH = dims[1];
        grid = new GridInventory(gridW, gridH);

        GridPacker.Placement[] plan = GridPacker.pack(chosen, new boolean[gridH][gridW], gridW, gridH);
        // The fallback height can exceed the limit. It is trimmed to the lowest row a placement
        // reaches, and an odd rotation swaps the item's sides. A 2x3 item at y = 5 with rot 1
        // spans rows 5 and 6, giving height 7.
        if (gridH > CrateConstants.MAX_GRID_H) {
            int used = 1;
            for (int i = 0; i < plan.length; i++) {
                if (plan[i] == null) continue;
                GridItemProperties.Size size = GridItemProperties.get(chosen.get(i));
                used = Math.max(used, plan[i].y() + ((plan[i].rot() & 1) != 0 ? size.width() : size.height()));
            }
            gridH = used;
            grid = new GridInventory(gridW, gridH);
        }
        for (int i = 0; i < chosen.size(); i++) {
            GridPacker.Placement p = plan[i];
            if (p != null) {
                grid.add(new GridStack(chosen.get(i).m_41777_(), p.x(), p.y(), p.rot()));
            } else {
                // Stacks the plan could not place go through the grid's own add. Whatever it
                // returns is dropped above the crate.
                ItemStack rest = grid.addItem(chosen.get(i).m_41777_());
                if (!rest.m_41619_() && f_58857_ != null) dropAt(rest);
            }
        }

        lootedAt = now;
    }

    /**
     * Returns to the locked state. Any loot still in the grid is discarded, not dropped. Online
     * session holders are kicked, and offline entries are just removed.
     */
    private void reset(long now) {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        grid.getItems().clear();
        gridW = 1; gridH = 1;
        grid = new GridInventory(gridW, gridH);
        lootedAt = -1;
        globalSearchEnd = -1;
        signalTimer.reset();
        lastSignalSecond = -1;
        discovered.clear();

        for (UUID u : new java.util.ArrayList<>(sessions.keySet())) {
            ServerPlayer p = f_58857_.m_7654_().m_6846_().m_11259_(u);
            if (p != null) kickPlayer(p); else sessions.remove(u);
        }

        m_6596_();
        bumpPhase();
    }

    private void dropAt(ItemStack stack) {
        // Drops one block above the crate's position.
        Containers.m_18992_(f_58857_, m_58899_().m_123341_(), m_58899_().m_123342_()+1, m_58899_().m_123343_(), stack);
    }

    /**
     * Sorts non-empty stacks by top-left corner, row first, then column. This order drives reveal
     * order and packet entry order.
     */
    private java.util.List<GridStack> revealOrder() {
        java.util.List<GridStack> list = new java.util.ArrayList<>();
        for (GridStack gs : grid.getItems()) if (!gs.getStack().m_41619_()) list.add(gs);
        list.sort(Comparator.comparingInt(GridStack::getY).thenComparingInt(GridStack::getX));
        return list;
    }

    /**
     * Uses the stack's top-left cell and the current gridW. x = 2, y = 1, gridW = 5 gives 7.
     * Numbers shift whenever gridW changes.
     */
    private int slotOf(GridStack gs) { return gs.getX() + gs.getY() * gridW; }

    /**
     * Creates the player's set on first use. Read-only checks use discovered.get instead, so they
     * don't add empty entries.
     */
    private Set<Integer> discoveredFor(UUID u) { return discovered.computeIfAbsent(u, k -> new HashSet<>()); }

    private int nextUndiscoveredSlot(UUID u) {
        Set<Integer> d = discovered.get(u);
        for (GridStack gs : revealOrder()) {
            int slot = slotOf(gs);
            if (d != null && d.contains(slot)) continue;
            return slot;
        }
        return -1;
    }

    public boolean isSlotDiscovered(ServerPlayer sp, int slot) {
        Set<Integer> d = discovered.get(sp.m_20148_());
        return d != null && d.contains(slot);
    }

    /**
     * Reveals a stack right away and cancels this player's timed search if it targeted the same
     * slot. Empty or null input is ignored.
     */
    public void markDiscovered(ServerPlayer sp, GridStack stack) {
        if (sp == null || stack == null || stack.getStack().m_41619_()) return;
        int slot = slotOf(stack);
        discoveredFor(sp.m_20148_()).add(slot);
        Session session = sessions.get(sp.m_20148_());
        if (session != null && session.searchingSlot == slot) {
            session.searchingSlot = -1;
            session.searchEnd = -1;
        }
        m_6596_();
    }

    /**
     * Refreshes the idle timer only for a player who already has a session.
     */
    public void markAction(ServerPlayer sp) { Session s = sessions.get(sp.m_20148_()); if (s != null && f_58857_ != null) s.lastAction = f_58857_.m_46467_(); }

    /**
     * Cancels any player's search on the slot, so their next tick moves on to the next
     * undiscovered stack.
     */
    public void onSlotTaken(int slot) {
        for (Session s : sessions.values()) if (s.searchingSlot == slot) { s.searchingSlot = -1; s.searchEnd = -1; }
    }

    /**
     * With the signal enabled on a locked crate, the first open starts the countdown, a block
     * update and the signal sound. The opener is kicked while the countdown has time left. Only
     * once it reads 0 does the open go ahead.
     */
    public void openFor(ServerPlayer sp) {
        long now = f_58857_.m_46467_();
        if (signalEnabled() && lootedAt < 0 && globalSearchEnd < 0) {
            boolean started = signalTimer.start(now, signalSeconds);
            if (started) {
                m_6596_();
                f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
                f_58857_.m_5594_(null, m_58899_(), ModSounds.CRATE_SIGNAL.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
            }
            if (started || signalTimer.remaining(now) > 0) {
                kickPlayer(sp);
                return;
            }
        }
        // The session exists before sendPlayerSync, so the idle timer starts from this open.
        Session s = sessions.computeIfAbsent(sp.m_20148_(), k -> new Session());
        s.lastAction = now;

        // Only the first open of a locked crate starts the shared search: GLOBAL_SEARCH_MIN_TICKS
        // plus 0 to 20 ticks. It is set before sendPlayerSync, so waitingForSignal, which needs
        // globalSearchEnd < 0, is false there.
        if (globalSearchEnd < 0 && lootedAt < 0) {
            globalSearchEnd = now + CrateConstants.GLOBAL_SEARCH_MIN_TICKS + f_58857_.f_46441_.m_188503_(21);
            bumpPhase();
        }
        sendPlayerSync(sp);
        // Settings go only to players in creative mode or with permission level 2.
        if (sp.m_7500_() || sp.m_20310_(2)) sendSettingsSync(sp);
    }

    public void closeBy(ServerPlayer sp) { sessions.remove(sp.m_20148_()); }

    /**
     * The removal flag in the empty packet tells the client to close its view of this crate.
     */
    public void kickPlayer(ServerPlayer sp) {
        sessions.remove(sp.m_20148_());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new SyncCratePacket(m_58899_(), 0, 0, (byte)0, true, new java.util.ArrayList<>()));
    }

    /**
     * Creates a session if there is none, and a session with lastAction 0 gets the current time.
     * During the shared search the packet carries a 0x0 grid with mode 0. Afterwards it carries
     * the real grid with mode 1.
     */
    public void sendPlayerSync(ServerPlayer sp) {
        if (f_58857_ == null) return;
        if (waitingForSignal()) { kickPlayer(sp); return; }
        Session s = sessions.computeIfAbsent(sp.m_20148_(), k -> new Session());
        if (s.lastAction == 0 && f_58857_ != null) s.lastAction = f_58857_.m_46467_();

        if (globalSearchEnd >= 0) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new SyncCratePacket(m_58899_(), 0, 0, (byte)0, false, new java.util.ArrayList<>()));
        } else {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new SyncCratePacket(m_58899_(), gridW, gridH, (byte)1, false,
                            buildEntries(sp.m_20148_(), s.searchingSlot)));
        }
    }

    /**
     * Every stack's shape and position is sent. The item itself is sent only for slots this player
     * has revealed, and the rest carry an empty stack. Rotation is masked to 0..3.
     */
    private java.util.List<SyncCratePacket.EntryData> buildEntries(UUID u, int searchingSlot) {
        java.util.List<SyncCratePacket.EntryData> list = new java.util.ArrayList<>();
        Set<Integer> d = discovered.get(u);
        for (GridStack gs : revealOrder()) {
            int slot = slotOf(gs);
            SyncCratePacket.EntryData e = new SyncCratePacket.EntryData();
            e.x = gs.getX(); e.y = gs.getY(); e.w = gs.getWidth(); e.h = gs.getHeight(); e.rot = gs.getRotation() & 3;
            e.searching = slot == searchingSlot;
            e.stack = (d != null && d.contains(slot)) ? gs.getStack().m_41777_() : ItemStack.f_41583_;
            list.add(e);
        }
        return list;
    }

    public void sendSettingsSync(ServerPlayer sp) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                SyncCrateSettingsPacket.of(
                        m_58899_(),
                        respawnTicks / 20,
                        minItems,
                        maxItems,
                        searchSlowdownFrom,
                        searchSlowdownStepTicks,
                        new java.util.ArrayList<>(new java.util.TreeSet<>(CratePresetStore.names())),
                        this.templates,
                        supportsSignal(),
                        signalEnabled(),
                        signalSeconds
                )
        );
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Keeps the current signal settings by passing the raw flag and duration back in.
     */
    public void setConfig(int newMin, int newMax, int respawnSec, Rarity slowdownFrom, int slowdownStepTicks, ServerPlayer by) {
        setConfig(newMin, newMax, respawnSec, slowdownFrom, slowdownStepTicks, signalEnabled, signalSeconds, by);
    }

    public void setConfig(int newMin, int newMax, int respawnSec, Rarity slowdownFrom, int slowdownStepTicks,
                          boolean signal, int delaySeconds, ServerPlayer by) {
        // Respawn seconds are clamped, then turned into ticks. Item counts are clamped, and an
        // inverted pair is swapped: 5 and 2 become 2 and 5.
        respawnTicks = clamp(respawnSec, CrateConstants.MIN_RESPAWN_SEC, CrateConstants.MAX_RESPAWN_SEC) * 20;
        minItems = clamp(newMin, CrateConstants.MIN_ITEMS, CrateConstants.MAX_ITEMS);
        maxItems = clamp(newMax, CrateConstants.MIN_ITEMS, CrateConstants.MAX_ITEMS);
        if (minItems > maxItems) { int t = minItems; minItems = maxItems; maxItems = t; }
        // A null rarity falls back to the default threshold. The signal is configured last, after
        // the other fields are set, and both syncs go to the editing player.
        searchSlowdownFrom = slowdownFrom == null ? CrateConstants.DEFAULT_SEARCH_SLOWDOWN_FROM : slowdownFrom;
        searchSlowdownStepTicks = clamp(slowdownStepTicks, 0, CrateConstants.MAX_SEARCH_SLOWDOWN_STEP_TICKS);
        configureSignal(signal, delaySeconds);
        m_6596_();
        sendSettingsSync(by);
        sendPlayerSync(by);
    }

    /**
     * Returns the new index, or -1 when the list is full or the stack is empty. The stack is
     * copied, and the other fields keep Template's defaults.
     */
    public int addTemplate(ItemStack stack) { if (templates.size() >= CrateConstants.MAX_TEMPLATES || stack.m_41619_()) return -1; Template t = new Template(); t.stack = stack.m_41777_(); templates.add(t); m_6596_(); return templates.size() - 1; }

    public Template removeTemplate(int index) { if (index < 0 || index >= templates.size()) return null; Template t = templates.remove(index); m_6596_(); return t; }

    /**
     * Keeps the existing quantities. An out-of-range index passes an empty list, and the full
     * overload then returns false.
     */
    public boolean updateTemplate(int index, float chance, Rarity rarity) { return updateTemplate(index, chance, rarity, index >= 0 && index < templates.size() ? templates.get(index).quantities : java.util.List.of()); }

    /**
     * Rejects non-finite chances and quantities that LootQuantityChance.valid refuses. Otherwise
     * it clamps chance to [0, 1], keeps the old rarity when given null and stores an immutable
     * copy of the quantities.
     */
    public boolean updateTemplate(int index, float chance, Rarity rarity, java.util.List<LootQuantityChance> quantities) { if (index < 0 || index >= templates.size()) return false; if (!Float.isFinite(chance) || !LootQuantityChance.valid(quantities)) return false; Template t = templates.get(index); t.chance = Math.max(0f, Math.min(1f, chance)); if (rarity != null) t.rarity = rarity; t.quantities = java.util.List.copyOf(quantities); m_6596_(); return true; }

    /**
     * Copies stacks so later edits to the crate don't change the preset. Respawn time is stored in
     * seconds.
     */
    public CratePresetStore.Preset asPreset() {
        java.util.List<CratePresetStore.Tpl> list = new java.util.ArrayList<>();
        for (Template t : templates) list.add(new CratePresetStore.Tpl(t.stack.m_41777_(), t.chance, t.rarity, t.quantities));
        return new CratePresetStore.Preset(respawnTicks / 20, minItems, maxItems, searchSlowdownFrom, searchSlowdownStepTicks, list, signalEnabled(), signalSeconds);
    }

    /**
     * Clamps like setConfig, replaces all templates, skips empty stacks and marks the entity
     * changed without sending any sync.
     */
    public void applyPreset(CratePresetStore.Preset p) {
        respawnTicks = clamp(p.respawnSec(), CrateConstants.MIN_RESPAWN_SEC, CrateConstants.MAX_RESPAWN_SEC) * 20;
        minItems = clamp(p.minItems(), CrateConstants.MIN_ITEMS, CrateConstants.MAX_ITEMS);
        maxItems = clamp(p.maxItems(), CrateConstants.MIN_ITEMS, CrateConstants.MAX_ITEMS);
        if (minItems > maxItems) { int t = minItems; minItems = maxItems; maxItems = t; }
        templates.clear();
        searchSlowdownFrom = p.searchSlowdownFrom();
        searchSlowdownStepTicks = clamp(p.searchSlowdownStepTicks(), 0, CrateConstants.MAX_SEARCH_SLOWDOWN_STEP_TICKS);
        configureSignal(p.signalEnabled(), p.signalSeconds());
        for (CratePresetStore.Tpl t : p.templates()) {
            if (t.stack().m_41619_()) continue;
            Template n = new Template();
            n.stack = t.stack().m_41777_(); n.chance = t.chance(); n.rarity = t.rarity();
            n.quantities = java.util.List.copyOf(t.quantities());
            templates.add(n);
        }
        m_6596_();
    }

    /**
     * Drops at the given position, not one block up like dropAt, and also discards the templates.
     */
    public void dropEverything(Level level, BlockPos pos) {
        for (GridStack gs : grid.getItems()) if (!gs.getStack().m_41619_()) Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), gs.getStack());
        grid.getItems().clear();
        templates.clear();
    }

    /**
     * Reads the waiting state before changing anything. Switching the signal on or off resets the
     * countdown. Turning it off while players waited and sessions remain starts the shared search
     * 20 ticks later.
     */
    private void configureSignal(boolean enabled, int seconds) {
        boolean wasWaiting = waitingForSignal();
        boolean next = supportsSignal() && enabled;
        if (next != signalEnabled) signalTimer.reset();
        signalEnabled = next;
        signalSeconds = clamp(seconds, 1, CrateConstants.MAX_SIGNAL_SECONDS);
        lastSignalSecond = -1;
        if (wasWaiting && !next && f_58857_ != null && !sessions.isEmpty()) globalSearchEnd = f_58857_.m_46467_() + 20;
        // A block update lets clients refresh their signal fields.
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
    }

    /**
     * Search timing, sessions and visualPhase are not written, so a crate loaded during its shared
     * search comes back locked.
     */
    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("RespawnTicks", respawnTicks);
        tag.m_128405_("MinItems", minItems);
        tag.m_128405_("MaxItems", maxItems);
        tag.m_128359_("SearchSlowdownFrom", searchSlowdownFrom.name());
        tag.m_128405_("SearchSlowdownStepTicks", searchSlowdownStepTicks);
        tag.m_128379_("SignalEnabled", signalEnabled());
        tag.m_128405_("SignalSeconds", signalSeconds);
        signalTimer.save(tag);
        tag.m_128356_("LootedAt", lootedAt);
        tag.m_128405_("GridW", gridW);
        tag.m_128405_("GridH", gridH);
        tag.m_128365_("Loot", grid.save());

        // Each player's revealed slots are stored as an int array keyed by the UUID string.
        net.minecraft.nbt.CompoundTag disc = new net.minecraft.nbt.CompoundTag();
        for (var en : discovered.entrySet()) {
            int[] arr = en.getValue().stream().mapToInt(Integer::intValue).toArray();
            disc.m_128385_(en.getKey().toString(), arr);
        }
        tag.m_128365_("Discovered", disc);

        net.minecraft.nbt.ListTag tl = new net.minecraft.nbt.ListTag();
        for (Template t : templates) {
            net.minecraft.nbt.CompoundTag tt = new net.minecraft.nbt.CompoundTag();
            tt.m_128365_("Item", LargeStackCodec.save(t.stack));
            tt.m_128350_("Chance", t.chance);
            tt.m_128359_("Rarity", t.rarity.name());
            tt.m_128365_("Quantities", LootQuantityChance.save(t.quantities));
            tl.add(tt);
        }
        tag.m_128365_("Templates", tl);
    }

    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key reads as 0, is raised to 1 and then replaced by the default. The setters
        // only produce multiples of 20, so 1 can only come from a missing or invalid value.
        respawnTicks = Math.max(1, tag.m_128451_("RespawnTicks"));
        if (respawnTicks == 1) respawnTicks = CrateConstants.DEFAULT_RESPAWN_SEC * 20;

        minItems = clamp(tag.m_128451_("MinItems"), CrateConstants.MIN_ITEMS, CrateConstants.MAX_ITEMS);
        maxItems = clamp(tag.m_128451_("MaxItems"), CrateConstants.MIN_ITEMS, CrateConstants.MAX_ITEMS);
        // The default is used only when the key is absent and the clamped value came out as 1.
        if (maxItems == 1 && !tag.m_128441_("MaxItems")) maxItems = CrateConstants.DEFAULT_MAX_ITEMS;
        if (!tag.m_128441_("MinItems")) minItems = CrateConstants.DEFAULT_MIN_ITEMS;
        if (minItems > maxItems) minItems = maxItems;

        if (tag.m_128441_("SearchSlowdownFrom"))
            searchSlowdownFrom = Rarity.parse(tag.m_128461_("SearchSlowdownFrom"));
        else
            searchSlowdownFrom = CrateConstants.DEFAULT_SEARCH_SLOWDOWN_FROM;
        searchSlowdownStepTicks = tag.m_128441_("SearchSlowdownStepTicks")
                ? clamp(tag.m_128451_("SearchSlowdownStepTicks"), 0, CrateConstants.MAX_SEARCH_SLOWDOWN_STEP_TICKS)
                : CrateConstants.DEFAULT_SEARCH_SLOWDOWN_STEP_TICKS;
        signalEnabled = supportsSignal() && tag.m_128471_("SignalEnabled");
        signalSeconds = tag.m_128441_("SignalSeconds") ? clamp(tag.m_128451_("SignalSeconds"), 1, CrateConstants.MAX_SIGNAL_SECONDS) : CrateConstants.DEFAULT_SIGNAL_SECONDS;
        signalTimer.load(tag);
        if (!signalEnabled) signalTimer.reset();

        lootedAt = tag.m_128454_("LootedAt");

        gridW = Math.max(1, tag.m_128451_("GridW"));
        gridH = Math.max(1, tag.m_128451_("GridH"));
        grid = new GridInventory(gridW, gridH);
        grid.load(tag.m_128469_("Loot"));

        discovered.clear();
        net.minecraft.nbt.CompoundTag disc = tag.m_128469_("Discovered");
        // Keys that are not valid UUIDs are skipped instead of failing the load.
        for (var key : disc.m_128431_()) {
            try {
                discovered.put(UUID.fromString(key), new HashSet<>(java.util.Arrays.asList(java.util.Arrays.stream(disc.m_128465_(key)).boxed().toArray(Integer[]::new))));
            } catch (IllegalArgumentException ignored) {}
        }

        templates.clear();
        // Type 10 selects compound entries. Non-finite chances revert to the default, and
        // templates whose stack loads empty are dropped.
        net.minecraft.nbt.ListTag tl = tag.m_128437_("Templates", 10);
        for (int i = 0; i < tl.size(); i++) {
            net.minecraft.nbt.CompoundTag tt = tl.m_128728_(i);
            Template t = new Template();
            t.stack = LargeStackCodec.load(tt.m_128469_("Item"));
            t.chance = tt.m_128441_("Chance") ? tt.m_128457_("Chance") : CrateConstants.DEFAULT_CHANCE;
            if (!Float.isFinite(t.chance)) t.chance = CrateConstants.DEFAULT_CHANCE;
            t.rarity = Rarity.parse(tt.m_128461_("Rarity"));
            t.quantities = LootQuantityChance.load(tt.m_128437_("Quantities", 10));
            if (!t.stack.m_41619_()) templates.add(t);
        }
    }

    /**
     * Linear scan. Returns null when no stack's top-left cell maps to the slot.
     */
    private GridStack gridStackBySlot(int slot) {
        for (GridStack gs : grid.getItems()) if (slotOf(gs) == slot) return gs;
        return null;
    }

    /**
     * Rarity at the threshold adds one step. Each ordinal above adds another, and rarity below
     * adds nothing. Two ordinals above with a step of 10 give (2 + 1) * 10 = 30 ticks.
     */
    private int searchExtraTicks(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        Rarity rarity = RarityConfig.of(stack);
        if (rarity == null) return 0;
        int diff = rarity.ordinal() - searchSlowdownFrom.ordinal();
        if (diff < 0) return 0;
        return (diff + 1) * searchSlowdownStepTicks;
    }

    /**
     * Returns the same block entity data packet as getUpdatePacket.
     */
    @Override public Packet m_58483_() { return getUpdatePacket(); }
}
