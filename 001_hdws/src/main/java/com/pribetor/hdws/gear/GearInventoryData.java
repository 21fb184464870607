/*
 * Holds one player's gear loadout as a Forge capability: named equipment slots, an item grid sized
 * from InventorySizeConfig, nine hot-key bindings, weapon and plate cooldowns, per-slot pin flags
 * and in-progress quick-use and auto-use state. reflowGrid and deserializeSyncedNBT swap in a new
 * GridInventory when the dimensions differ, so the grid object can change during the holder's
 * lifetime. serializeNBT writes state under string keys, and deserializeNBT reads it back,
 * tolerating missing keys and mismatched array lengths before repacking the grid. Apart from
 * plateCapacity, which is written and read like any other field, the fields marked transient are
 * neither saved nor loaded by these two methods.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.config.InventorySizeConfig;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * Registers this type as a capability type with Forge, so no manual capability registration is
 * needed for it.
 */
@AutoRegisterCapability
public class GearInventoryData implements INBTSerializable<CompoundTag> {

    // Weapon slot management
    public int activeWeaponSlot = 1;
    /**
     * Five entries per array; deserializeNBT adopts a loaded array only when its length matches,
     * otherwise copying just the overlapping prefix.
     */
    public int[] slotCooldowns = new int[5];
    public int[] maxSlotCooldowns = new int[5];
    // Armour plate cooldowns, one entry per plate slot
    public int[] plateCooldowns = new int[2];
    /**
     * Normalized to exactly two entries on every deserializeNBT, whether or not the tag holds
     * these arrays.
     */
    public int[] plateMaxCooldowns = new int[2];
    /** Plate-slot capacity; 0 unless loaded from NBT or set elsewhere. */
    public transient int plateCapacity = 0;
    /**
     * Only markPlatesInCurios sets this to true; the only other write is deserializeNBT, which
     * replaces it with the stored flag.
     */
    private boolean platesInCurios = false;

    // Delay in ticks when switching between weapon slots
    public static final int WEAPON_SWITCH_DELAY = 15;
    /**
     * Built from the config at construction; reflowGrid and deserializeSyncedNBT may replace this
     * object, so callers should re-fetch it through getGrid rather than keep a reference across
     * those calls.
     */
    private GridInventory grid = new GridInventory(gridWidth(), gridHeight());
    /** Config-driven grid layout revision that the current {@link #grid} instance
     *  matches; {@code -1} until set. */
    public transient long configLayoutRevision = -1L;

    public static int gridWidth() {
        return InventorySizeConfig.gridWidth();
    }

    public static int gridHeight() {
        return InventorySizeConfig.gridHeight();
    }
    /**
     * Each field maps to one GearSlot constant through getSlot and setSlot; stacks are stored as
     * passed, without copying.
     */
    private ItemStack mainWeapon = ItemStack.f_41583_;
    private ItemStack secondaryWeapon = ItemStack.f_41583_;
    private ItemStack knife = ItemStack.f_41583_;
    private ItemStack grenade = ItemStack.f_41583_;
    private ItemStack helmet = ItemStack.f_41583_;
    private ItemStack chestplate = ItemStack.f_41583_;
    private ItemStack leggings = ItemStack.f_41583_;
    private ItemStack boots = ItemStack.f_41583_;
    private ItemStack plateSlot1 = ItemStack.f_41583_;
    private ItemStack plateSlot2 = ItemStack.f_41583_;

    // Explicitly pinned gear slots, indexed by ordinal.
    private final BitSet pinnedGearSlots = new BitSet(GearSlot.values().length);

    // Quick-access slots: linked item stacks
    private final ItemStack[] quickAccessSlots = new ItemStack[9];

    /**
     * These quick-use fields are persisted; X and Y hold -1 when no grid position is recorded.
     */
    public boolean pendingQuickUseActive;
    public boolean pendingQuickUseFoundInGrid;
    public int pendingQuickUseX;
    public int pendingQuickUseY;
    /** Rotation of the matched grid stack for the pending quick use. */
    public int pendingQuickUseRotated;
    /**
     * Saved by constant name; null when no slot is pending or when a saved name no longer matches
     * a constant.
     */
    public GearSlot pendingQuickUseSlot;

    // Pending quick-use / auto-use runtime state (not persisted).
    public transient boolean pendingQuickUsePinned;
    /**
     * Auto-use state lives only in memory; a load leaves these values as they were.
     */
    public transient boolean pendingAutoUseActive;
    public transient int pendingAutoUseTicks;
    public transient int pendingAutoUseTotal;
    public transient net.minecraft.world.item.ItemStack pendingAutoUseTemplate;
    public transient int pendingAutoUseX;
    public transient int pendingAutoUseY;
    /** Set while a refit inspect pass is active (not persisted). */
    public transient boolean refitInspectActive;
    public transient net.minecraft.world.item.ItemStack pendingQuickUseTemplate;
    public transient int pendingQuickUsePhase;
    public transient int pendingQuickUseTotalTicks;

    /** Revision counter for grid moves; persisted in NBT. */
    public long moveRevision = 0;

    {
        // Runs before any constructor body; the array starts full of nulls, and serializeNBT calls
        // m_41619_ on every entry, so each element must be filled here.
        Arrays.fill(quickAccessSlots, ItemStack.f_41583_);
        pendingQuickUseActive = false;
        pendingQuickUseFoundInGrid = false;
        pendingQuickUseX = -1;
        pendingQuickUseY = -1;
        pendingQuickUseRotated = 0;
        pendingQuickUseSlot = null;
        pendingQuickUsePinned = false;
        pendingAutoUseActive = false;
        pendingAutoUseTicks = 0;
        pendingAutoUseTotal = 0;
        pendingAutoUseTemplate = net.minecraft.world.item.ItemStack.f_41583_;
        pendingAutoUseX = -1;
        pendingAutoUseY = -1;
        refitInspectActive = false;
        pendingQuickUseTemplate = net.minecraft.world.item.ItemStack.f_41583_;
        pendingQuickUsePhase = 0;
        pendingQuickUseTotalTicks = 0;
        moveRevision = 0;
    }

    public boolean platesInCurios() {
        return platesInCurios;
    }

    public void markPlatesInCurios() {
        platesInCurios = true;
    }

    public boolean isSlotPinned(GearSlot slot) {
        // A null slot reads as unpinned; the bit index is the enum ordinal, so reordering GearSlot
        // constants shifts the meaning of saved pins.
        return slot != null && pinnedGearSlots.get(slot.ordinal());
    }

    public void setSlotPinned(GearSlot slot, boolean pinned) {
        if (slot != null) {
            // Null slots are silently ignored rather than throwing.
            pinnedGearSlots.set(slot.ordinal(), pinned);
        }
    }

    public ItemStack getBoundStack(int slot) {
        // Indexes outside 0..8 return f_41583_ instead of throwing.
        if (slot >= 0 && slot < 9) {
            return quickAccessSlots[slot];
        }
        return ItemStack.f_41583_;
    }

    /**
     * Binds a specific stack to a hot-key slot. Stores a single-item copy.
     */
    public void setBoundStack(int slot, ItemStack stack) {
        if (slot >= 0 && slot < 9) {
            // A null stack, or one whose m_41619_ is true, clears the binding to f_41583_.
            quickAccessSlots[slot] = (stack == null || stack.m_41619_()) ? ItemStack.f_41583_ : stack.m_255036_(1);
        }
    }

    /**
     * Reverse-lookup: returns the quick-access slot index (0-8) that holds a model-equal
     * stack, or -1 if none.
     */
    public int getSlotByStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return -1;
        // Scans from index 0, so if two slots hold matching stacks the lower index is returned.
        for (int i = 0; i < 9; i++) {
            if (ItemIdentity.sameModel(quickAccessSlots[i], stack)) return i;
        }
        return -1;
    }

    public GridInventory getGrid() {
        return grid;
    }

    /** Rebuilds {@link #grid} to the current config dimensions when they differ, carrying
     *  over its stacks, then reflows it and returns the result of the reflow. */
    public List<GridStack> reflowGrid() {
        // Only rebuilds when either dimension differs from the current config; the same GridStack
        // objects move across with their old coordinates, and reflow is left to settle their
        // positions in the new bounds.
        if (grid.getWidth() != gridWidth() || grid.getHeight() != gridHeight()) {
            GridInventory resized = new GridInventory(gridWidth(), gridHeight());
            resized.getItems().addAll(grid.getItems());
            grid = resized;
        }
        return grid.reflow();
    }

    public ItemStack getSlot(GearSlot slot) {
        return switch (slot) {
            case MAIN_WEAPON -> mainWeapon;
            case SECONDARY_WEAPON -> secondaryWeapon;
            case KNIFE -> knife;
            case GRENADE -> grenade;
            case HELMET -> helmet;
            case CHESTPLATE -> chestplate;
            case LEGGINGS -> leggings;
            case BOOTS -> boots;
            case PLATE_1 -> plateSlot1;
            case PLATE_2 -> plateSlot2;
        };
    }

    public void setSlot(GearSlot slot, ItemStack stack) {
        switch (slot) {
            case MAIN_WEAPON -> mainWeapon = stack;
            case SECONDARY_WEAPON -> secondaryWeapon = stack;
            case KNIFE -> knife = stack;
            case GRENADE -> grenade = stack;
            case HELMET -> helmet = stack;
            case CHESTPLATE -> chestplate = stack;
            case LEGGINGS -> leggings = stack;
            case BOOTS -> boots = stack;
            case PLATE_1 -> plateSlot1 = stack;
            case PLATE_2 -> plateSlot2 = stack;
        }
    }

    public int getTotalArmorPoints() {
        int total = 0;
        // Only the four armour slots count; weapons and plates are excluded even if they hold
        // ArmorItem stacks. If the helmet yields 3 and the boots 1, the total is 4.
        for (GearSlot slot : new GearSlot[]{GearSlot.HELMET, GearSlot.CHESTPLATE, GearSlot.LEGGINGS, GearSlot.BOOTS}) {
            ItemStack stack = getSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof ArmorItem armor) {
                total += armor.m_40404_();
            }
        }
        return total;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("ActiveWeaponSlot", activeWeaponSlot);
        tag.m_128356_("MoveRevision", moveRevision);
        // Arrays are written at whatever length they currently have; deserializeNBT handles any
        // length mismatch.
        tag.m_128385_("SlotCooldowns", slotCooldowns);
        tag.m_128385_("MaxSlotCooldowns", maxSlotCooldowns);
        tag.m_128385_("PlateCooldowns", plateCooldowns);
        tag.m_128385_("PlateMaxCooldowns", plateMaxCooldowns);
        tag.m_128365_("Grid", grid.save());
        // Persist grid dimensions so the receiver can detect size mismatches.
        tag.m_128405_("GridWidth", grid.getWidth());
        tag.m_128405_("GridHeight", grid.getHeight());

        for (GearSlot slot : GearSlot.values()) {
            // Keyed by enum constant name, so renaming a constant loses its saved stack; on load
            // the missing key resets that slot to f_41583_.
            tag.m_128365_(slot.name(), LargeStackCodec.save(getSlot(slot)));
        }

        // Pinned gear slots — stored as int array of ordinals for compactness.
        int[] pinnedOrds = new int[GearSlot.values().length];
        // pn counts the pinned ordinals packed at the front of pinnedOrds; with ordinals 2 and 7
        // pinned the array starts [2, 7, 0, ...] and pn ends at 2.
        int pn = 0;
        for (GearSlot s : GearSlot.values()) {
            if (pinnedGearSlots.get(s.ordinal())) pinnedOrds[pn++] = s.ordinal();
        }
        tag.m_128379_("PlatesInCurios", platesInCurios);
        tag.m_128405_("PlateCapacity", plateCapacity);
        // Trimming to pn keeps the unused zero entries from being read back as a pin on ordinal 0.
        tag.m_128385_("PinnedGearSlots", Arrays.copyOf(pinnedOrds, pn));

        // Linked Quick-Access items
        ListTag quickAccessList = new ListTag();
        // All nine entries are written with their Slot index; an unbound slot simply lacks the
        // Item key, and loading skips entries without it.
        for (int i = 0; i < 9; i++) {
            CompoundTag slotTag = new CompoundTag();
            slotTag.m_128405_("Slot", i);
            if (!quickAccessSlots[i].m_41619_()) {
                slotTag.m_128365_("Item", quickAccessSlots[i].m_41739_(new CompoundTag()));
            }
            quickAccessList.add(slotTag);
        }
        tag.m_128365_("QuickAccess", quickAccessList);

        // Only these quick-use fields are saved; the pinned flag, template, phase and total ticks
        // are runtime state and are not written.
        tag.m_128379_("PendingQuickUseActive", pendingQuickUseActive);
        tag.m_128379_("PendingQuickUseFoundInGrid", pendingQuickUseFoundInGrid);
        tag.m_128405_("PendingQuickUseX", pendingQuickUseX);
        tag.m_128405_("PendingQuickUseY", pendingQuickUseY);
        tag.m_128405_("PendingQuickUseRotated", pendingQuickUseRotated);
        if (pendingQuickUseSlot != null) {
            tag.m_128359_("PendingQuickUseSlot", pendingQuickUseSlot.name());
        }

        return tag;
    }

    /**
     * Keeps every grid stack that fits inside the grid at its current position without
     * overlapping; any other stack moves to the first free row-major {@code (x, y)} that
     * fits its footprint. Stacks that fit nowhere are kept where they were.
     */
    private void normalizeGrid() {
        // Copies the list first because the live list is cleared and rebuilt; canPlace then checks
        // only against stacks already re-added, so earlier stacks in the list keep priority over
        // later ones.
        List<GridStack> items = new ArrayList<>(grid.getItems());
        grid.getItems().clear();
        for (GridStack gs : items) {
            int w = gs.getWidth();
            int h = gs.getHeight();
            // A stack at x = 8 with width 2 on a 9-wide grid gives 10 > 9, so it falls through to
            // repacking even if nothing overlaps it.
            if (gs.getX() + w <= grid.getWidth()
                && gs.getY() + h <= grid.getHeight()
                && grid.canPlace(gs.getX(), gs.getY(), w, h, null)) {
                grid.getItems().add(gs);
                continue;
            }
            // Repack row-major into the first free position.
            boolean placed = false;
            // If the footprint is taller or wider than the grid, the loop bounds go negative, no
            // position is tried, and the stack stays unplaced.
            for (int cy = 0; cy <= grid.getHeight() - h && !placed; cy++) {
                for (int cx = 0; cx <= grid.getWidth() - w; cx++) {
                    if (grid.canPlace(cx, cy, w, h, null)) {
                        gs.setX(cx);
                        gs.setY(cy);
                        grid.getItems().add(gs);
                        placed = true;
                        break;
                    }
                }
            }
            if (!placed) {
                // The stack keeps its old coordinates here, possibly out of bounds or overlapping;
                // deserializeNBT runs revalidateOverlaps right after this method.
                grid.getItems().add(gs);
            }
        }
    }

    /** Resizes an int array to {@code len}, padding with zeros or trimming as needed. */
    private static int[] normalizeTo(int[] arr, int len) {
        // A null input yields an all-zero array of the requested length.
        int[] res = new int[len];
        if (arr != null) {
            System.arraycopy(arr, 0, res, 0, Math.min(arr.length, res.length));
        }
        return res;
    }

    /**
     * Reads the grid dimensions from the tag (falling back to the config, clamped to 4..16),
     * rebuilds the local {@link #grid} only if they differ from ours, then calls
     * {@link #deserializeNBT(CompoundTag)}.
     */
    public void deserializeSyncedNBT(CompoundTag tag) {
        // Clamping protects against out-of-range sizes in the tag: a stored width of 20 becomes
        // InventorySizeConfig.MAX before the grid is built.
        int width = tag.m_128441_("GridWidth") ? tag.m_128451_("GridWidth") : gridWidth();
        int height = tag.m_128441_("GridHeight") ? tag.m_128451_("GridHeight") : gridHeight();
        width = Math.max(InventorySizeConfig.MIN, Math.min(InventorySizeConfig.MAX, width));
        height = Math.max(InventorySizeConfig.MIN, Math.min(InventorySizeConfig.MAX, height));
        if (width != grid.getWidth() || height != grid.getHeight()) {
            // The replacement grid starts empty; deserializeNBT fills it from the Grid key. When
            // the sizes already match, the existing grid is reused and loaded in place.
            grid = new GridInventory(width, height);
        }
        deserializeNBT(tag);
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        // Missing keys leave the current value, unlike gear slots, which reset when absent.
        if (tag.m_128441_("ActiveWeaponSlot")) activeWeaponSlot = tag.m_128451_("ActiveWeaponSlot");

        if (tag.m_128441_("SlotCooldowns")) {
            int[] loaded = tag.m_128465_("SlotCooldowns");
            // With equal lengths the loaded array itself is adopted; otherwise only the overlap is
            // copied, so a 3-entry array into 5 slots overwrites indices 0..2 and keeps the old
            // values at 3..4.
            if (loaded.length == slotCooldowns.length) slotCooldowns = loaded;
            else for (int i = 0; i < Math.min(loaded.length, slotCooldowns.length); i++) slotCooldowns[i] = loaded[i];
        }

        if (tag.m_128441_("MaxSlotCooldowns")) {
            int[] loaded = tag.m_128465_("MaxSlotCooldowns");
            if (loaded.length == maxSlotCooldowns.length) maxSlotCooldowns = loaded;
            else for (int i = 0; i < Math.min(loaded.length, maxSlotCooldowns.length); i++) maxSlotCooldowns[i] = loaded[i];
        }

        // Normalize plate-cooldown arrays to two entries whether or not they're in the tag.
        if (tag.m_128441_("PlateCooldowns")) plateCooldowns = tag.m_128465_("PlateCooldowns");
        // Arrays read here can have any length; the two normalizeTo calls below pad or trim them,
        // so a stored [5] becomes [5, 0].
        if (tag.m_128441_("PlateMaxCooldowns")) plateMaxCooldowns = tag.m_128465_("PlateMaxCooldowns");
        plateCooldowns = normalizeTo(plateCooldowns, 2);
        plateMaxCooldowns = normalizeTo(plateMaxCooldowns, 2);

        // deserializeNBT never resizes the grid itself; only deserializeSyncedNBT adjusts
        // dimensions before this load.
        if (tag.m_128441_("Grid")) grid.load(tag.m_128469_("Grid"));

        // Every gear slot is overwritten, so a slot absent from the tag ends up empty instead of
        // keeping its previous stack.
        for (GearSlot slot : GearSlot.values()) {
            if (tag.m_128441_(slot.name())) {
                setSlot(slot, LargeStackCodec.load(tag.m_128469_(slot.name())));
            } else {
                setSlot(slot, ItemStack.f_41583_);
            }
        }

        // A tag without the key resets the revision to 0.
        moveRevision = tag.m_128441_("MoveRevision") ? tag.m_128454_("MoveRevision") : 0;

        // Cleared first so pins absent from the tag are dropped; stored ordinals outside the enum
        // range are ignored.
        pinnedGearSlots.clear();
        if (tag.m_128441_("PinnedGearSlots")) {
            for (int ord : tag.m_128465_("PinnedGearSlots")) {
                if (ord >= 0 && ord < GearSlot.values().length) pinnedGearSlots.set(ord);
            }
        }

        // Load Quick Access
        Arrays.fill(quickAccessSlots, ItemStack.f_41583_);
        // Entries with an out-of-range Slot or no compound Item are skipped and stay f_41583_; if
        // two entries share a Slot, the later one wins.
        if (tag.m_128425_("QuickAccess", 9)) { // 9 = ListTag
            ListTag quickAccessList = tag.m_128437_("QuickAccess", 10); // 10 = CompoundTag
            for (int i = 0; i < quickAccessList.size(); i++) {
                CompoundTag slotTag = quickAccessList.m_128728_(i);
                int slot = slotTag.m_128451_("Slot");
                if (slot >= 0 && slot < 9 && slotTag.m_128425_("Item", 10)) {
                    quickAccessSlots[slot] = LargeStackCodec.load(slotTag.m_128469_("Item"));
                }
            }
        }

        pendingQuickUseActive = tag.m_128471_("PendingQuickUseActive");
        pendingQuickUseFoundInGrid = tag.m_128471_("PendingQuickUseFoundInGrid");
        // Absent keys fall back to -1, the same no-position value the initializer uses.
        pendingQuickUseX = tag.m_128441_("PendingQuickUseX") ? tag.m_128451_("PendingQuickUseX") : -1;
        pendingQuickUseY = tag.m_128441_("PendingQuickUseY") ? tag.m_128451_("PendingQuickUseY") : -1;
        pendingQuickUseRotated = tag.m_128451_("PendingQuickUseRotated");
        // Reset before the lookup so a missing or unrecognized name leaves no stale slot from
        // earlier state.
        pendingQuickUseSlot = null;
        if (tag.m_128441_("PendingQuickUseSlot")) {
            try {
                pendingQuickUseSlot = GearSlot.valueOf(tag.m_128461_("PendingQuickUseSlot"));
            } catch (IllegalArgumentException e) {
                // Unknown slot name - leave the pending slot unset.
            }
        }

        platesInCurios = tag.m_128471_("PlatesInCurios");
        // Absent key yields 0, matching the field's initial value.
        plateCapacity = tag.m_128441_("PlateCapacity") ? tag.m_128451_("PlateCapacity") : 0;

        // Move out-of-bounds or overlapping grid stacks into valid positions where possible.
        normalizeGrid();
        // Runs after normalizeGrid, so positions are first checked against the grid's current
        // dimensions and then revalidated.
        grid.revalidateOverlaps();
    }
}
