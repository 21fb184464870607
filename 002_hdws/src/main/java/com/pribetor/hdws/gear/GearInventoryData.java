/*
 * Holds one player's gear state as a capability that is written to and read from a CompoundTag.
 * The state covers ten gear-slot stacks, an 8×10 GridInventory, nine quick-access bound stacks,
 * per-slot and plate cooldown arrays, pinned-slot flags and a pending quick-use record.
 * serializeNBT writes each persisted field under a fixed key. deserializeNBT reads the keys back,
 * fills defaults where they are absent, and resizes arrays to their expected lengths. It then
 * calls normalizeGrid followed by grid.revalidateOverlaps, so loaded placements fit the grid
 * again. Of the fields marked transient, only plateCapacity is written to the tag.
 */
package com.pribetor.hdws.gear;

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

@AutoRegisterCapability
public class GearInventoryData implements INBTSerializable<CompoundTag> {

    /**
     * Defaults to 1. It is overwritten on load only when the ActiveWeaponSlot key is present.
     */
    public int activeWeaponSlot = 1;
    /**
     * Always five entries. On load, a saved array of another length is copied element by element
     * into the existing array, and entries past the saved length keep their current values.
     */
    public int[] slotCooldowns = new int[5]; // licznik dla każdego slotu [0]-[4]
    public int[] maxSlotCooldowns = new int[5]; // zapamiętany całkowity czas (do paska postępu)
    /**
     * deserializeNBT passes both plate arrays through normalizeTo, so after a load they hold
     * exactly two entries, whatever length was saved.
     */
    public int[] plateCooldowns = new int[2]; // [0] = Płyty 1-2, [1] = Płyty 3-4
    public int[] plateMaxCooldowns = new int[2];

    /**
     * Total plate slots derived from an installed Plate Carrier (0 when none).
     */
    public transient int plateCapacity = 0;

    /**
     * Set while plates are worn in the Curios "Plates" slots.
     */
    private boolean platesInCurios = false;

    public static final int WEAPON_SWITCH_DELAY = 15; // 0.75s opóźnienia przy zmianie broni

    /**
     * These bounds size the grid and are also the limits normalizeGrid checks when re-packing
     * loaded stacks.
     */
    public static final int GRID_WIDTH = 8;
    public static final int GRID_HEIGHT = 10;

    /**
     * The grid is final: load replaces its contents in place, so references obtained from getGrid
     * stay valid.
     */
    private final GridInventory grid = new GridInventory(GRID_WIDTH, GRID_HEIGHT);

    /**
     * Each gear field starts as ItemStack.f_41583_. setSlot stores the passed reference as is.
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

    /**
     * Indexed by GearSlot.ordinal() and saved as a list of ordinals, so reordering the GearSlot
     * constants changes which slots older saved data pins.
     */
    private final BitSet pinnedGearSlots = new BitSet(GearSlot.values().length);
    /**
     * Nine bound stacks. The constructor and deserializeNBT fill every entry with
     * ItemStack.f_41583_ before use.
     */
    private final ItemStack[] quickAccessSlots = new ItemStack[9];

    /** Whether a quick-use is pending. */
    public boolean pendingQuickUseActive;
    /** Whether the pending object is already represented by a normal grid stack pose. */
    public boolean pendingQuickUseFoundInGrid;
    /** Top-left grid position of the pending object before it was pulled to hand; -1/-1 when synthetic. */
    public int pendingQuickUseX;
    public int pendingQuickUseY;
    /** Rotation state of the pending object before it was pulled to hand. */
    public int pendingQuickUseRotated;
    /** Gear slot the pending object belongs to; null for ordinary grid/bound items. */
    public GearSlot pendingQuickUseSlot;

    // ── Transient (runtime-only, never persisted) auto-use state ──
    public transient boolean pendingQuickUsePinned;
    /**
     * None of the auto-use fields are written by serializeNBT. They keep their constructor
     * defaults until runtime code sets them.
     */
    public transient boolean pendingAutoUseActive;
    public transient int pendingAutoUseTicks;
    public transient int pendingAutoUseTotal;
    public transient ItemStack pendingAutoUseTemplate;
    public transient int pendingAutoUseX;
    public transient int pendingAutoUseY;

    /**
     * Transient runtime-only state for the weapon refit inspect.
     */
    public transient boolean refitInspectActive;
    public transient ItemStack pendingQuickUseTemplate;
    public transient int pendingQuickUsePhase;
    public transient int pendingQuickUseTotalTicks;

    /**
     * -1/-1 for pendingQuickUseX/Y is the same default deserializeNBT uses when those keys are
     * missing.
     */
    public GearInventoryData() {
        Arrays.fill(quickAccessSlots, ItemStack.f_41583_);
        pendingQuickUseActive = false;
        pendingQuickUseFoundInGrid = false;
        pendingQuickUseX = -1;
        pendingQuickUseY = -1;
        pendingQuickUseRotated = 0;
        pendingQuickUseSlot = null;
        pendingQuickUsePinned = false;
        // transient auto-use state default (runtime-only, no need to reset on deserialize)
        pendingAutoUseActive = false;
        pendingAutoUseTicks = 0;
        pendingAutoUseTotal = 0;
        pendingAutoUseTemplate = ItemStack.f_41583_;
        pendingAutoUseX = -1;
        pendingAutoUseY = -1;
        // refit-inspect transient state (runtime-only)
        refitInspectActive = false;
        pendingQuickUseTemplate = ItemStack.f_41583_;
        pendingQuickUsePhase = 0;
        pendingQuickUseTotalTicks = 0;
    }

    /**
     * Only markPlatesInCurios sets this to true. Only deserializeNBT can turn it back to false, by
     * reading a stored false or an absent key.
     */
    public boolean platesInCurios() { return platesInCurios; }

    public void markPlatesInCurios() { platesInCurios = true; }

    public boolean isSlotPinned(GearSlot slot) {
        // A null slot counts as unpinned instead of throwing.
        return slot != null && pinnedGearSlots.get(slot.ordinal());
    }

    public void setSlotPinned(GearSlot slot, boolean pinned) {
        if (slot != null) {
            pinnedGearSlots.set(slot.ordinal(), pinned);
        }
    }

    public ItemStack getBoundStack(int slot) {
        // An out-of-range index returns ItemStack.f_41583_ instead of throwing, e.g. slot 9 or -1.
        if (slot < 0 || slot >= quickAccessSlots.length) return ItemStack.f_41583_;
        return quickAccessSlots[slot];
    }

    public void setBoundStack(int slot, ItemStack stack) {
        if (slot < 0 || slot >= quickAccessSlots.length) return;
        // A null stack, or one whose m_41619_() is true, is stored as ItemStack.f_41583_. Any
        // other stack is stored as its m_255036_(1) result.
        quickAccessSlots[slot] = stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_255036_(1);
    }

    public int getSlotByStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return -1;
        // Linear scan that returns the lowest matching index, so if two slots hold stacks that
        // ItemIdentity.sameModel considers equal, the first one wins. A null or m_41619_() input
        // returns -1.
        for (int i = 0; i < quickAccessSlots.length; i++) {
            if (ItemIdentity.sameModel(quickAccessSlots[i], stack)) return i;
        }
        return -1;
    }

    public GridInventory getGrid() { return grid; }

    public ItemStack getSlot(GearSlot slot) {
        // A switch expression over the enum, so adding a GearSlot constant fails to compile here
        // until a case is added. setSlot's switch statement would instead ignore the new constant.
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
        int points = 0;
        // Only the four armor slots count. A stack whose item is not an ArmorItem adds 0, and
        // plate and weapon slots never contribute.
        for (GearSlot slot : new GearSlot[]{GearSlot.HELMET, GearSlot.CHESTPLATE, GearSlot.LEGGINGS, GearSlot.BOOTS}) {
            ItemStack stack = getSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof ArmorItem armor) {
                points += armor.m_40404_();
            }
        }
        return points;
    }


    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("ActiveWeaponSlot", activeWeaponSlot);
        tag.m_128385_("SlotCooldowns", slotCooldowns);
        tag.m_128385_("MaxSlotCooldowns", maxSlotCooldowns);
        tag.m_128385_("PlateCooldowns", plateCooldowns);
        tag.m_128385_("PlateMaxCooldowns", plateMaxCooldowns);

        tag.m_128365_("Grid", this.grid.save());
        
        // Every gear slot is written under its constant's name(), including slots holding
        // ItemStack.f_41583_. Renaming a constant therefore orphans its saved stack.
        for (GearSlot slot : GearSlot.values()) {
            tag.m_128365_(slot.name(), getSlot(slot).m_41739_(new CompoundTag()));
        }

        // Packs pinned ordinals at the front of a full-size array and then trims it to pn. For
        // example, HELMET (4) and BOOTS (7) pinned give [4, 7].
        int[] pinnedOrds = new int[GearSlot.values().length];
        int pn = 0;
        for (GearSlot slot : GearSlot.values()) {
            if (pinnedGearSlots.get(slot.ordinal())) pinnedOrds[pn++] = slot.ordinal();
        }
        tag.m_128379_("PlatesInCurios", platesInCurios);
        tag.m_128405_("PlateCapacity", plateCapacity);
        tag.m_128385_("PinnedGearSlots", java.util.Arrays.copyOf(pinnedOrds, pn));

        ListTag quickAccessList = new ListTag();
        // All nine entries are written with their Slot index. The Item key is added only when
        // m_41619_() is false, and load skips entries that lack it.
        for (int i = 0; i < quickAccessSlots.length; i++) {
            CompoundTag slotTag = new CompoundTag();
            slotTag.m_128405_("Slot", i);
            if (!quickAccessSlots[i].m_41619_()) {
                slotTag.m_128365_("Item", quickAccessSlots[i].m_41739_(new CompoundTag()));
            }
            quickAccessList.add(slotTag);
        }
        tag.m_128365_("QuickAccess", quickAccessList);
        tag.m_128379_("PendingQuickUseActive", pendingQuickUseActive);
        tag.m_128379_("PendingQuickUseFoundInGrid", pendingQuickUseFoundInGrid);
        tag.m_128405_("PendingQuickUseX", pendingQuickUseX);
        tag.m_128405_("PendingQuickUseY", pendingQuickUseY);
        tag.m_128405_("PendingQuickUseRotated", pendingQuickUseRotated);
        // The key is omitted when no gear slot is pending, and deserializeNBT then restores null.
        if (pendingQuickUseSlot != null) tag.m_128359_("PendingQuickUseSlot", pendingQuickUseSlot.name());
        return tag;
    }

    /**
     * Re-packs the grid: stacks whose stored pose is in-bounds and collision-free
     * keep it, the rest move to the first free cell found in row order.
     */
    private void normalizeGrid() {
        // The list is copied and cleared first, so canPlace only tests against stacks already
        // re-added, and earlier stacks in list order keep their spots. Pinned stacks get no
        // priority here.
        List<GridStack> items = new ArrayList<>(grid.getItems());
        grid.getItems().clear();
        for (GridStack gs : items) {
            int w = gs.getWidth();
            int h = gs.getHeight();
            // Keep the stored pose when it is already in-bounds and collision-free.
            if (gs.getX() + w <= GRID_WIDTH && gs.getY() + h <= GRID_HEIGHT
                    && grid.canPlace(gs.getX(), gs.getY(), w, h, null)) {
                grid.getItems().add(gs);
                continue;
            }
            boolean placed = false;
            scan:
            for (int cy = 0; cy <= GRID_HEIGHT - h; cy++) {
                for (int cx = 0; cx <= GRID_WIDTH - w; cx++) {
                    if (grid.canPlace(cx, cy, w, h, null)) {
                        gs.setX(cx);
                        gs.setY(cy);
                        grid.getItems().add(gs);
                        placed = true;
                        break scan;
                    }
                }
            }
            // A stack kept here sits at its old, possibly overlapping pose, so revalidateOverlaps
            // runs after this to try again.
            if (!placed) grid.getItems().add(gs); // no free cell — keep the item reachable
        }
    }

    /**
     * Pads with zeros or truncates to len, and a null input gives all zeros. With len 2: [5]
     * becomes [5, 0], [1, 2, 3] becomes [1, 2], and null becomes [0, 0].
     */
    private static int[] normalizeTo(int[] arr, int len) {
        int[] res = new int[len];
        if (arr != null) System.arraycopy(arr, 0, res, 0, Math.min(arr.length, res.length));
        return res;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        if (tag.m_128441_("ActiveWeaponSlot")) {
            activeWeaponSlot = tag.m_128451_("ActiveWeaponSlot");
        }
        if (tag.m_128441_("SlotCooldowns")) {
            int[] loaded = tag.m_128465_("SlotCooldowns");
            // An equal-length array is adopted directly. Otherwise only the overlapping prefix is
            // copied, e.g. a saved length 3 fills [0..2] and leaves [3] and [4] unchanged.
            if (loaded.length == slotCooldowns.length) slotCooldowns = loaded;
            else { for (int i = 0; i < Math.min(loaded.length, slotCooldowns.length); i++) slotCooldowns[i] = loaded[i]; }
        }
        if (tag.m_128441_("MaxSlotCooldowns")) {
            int[] loaded = tag.m_128465_("MaxSlotCooldowns");
            if (loaded.length == maxSlotCooldowns.length) maxSlotCooldowns = loaded;
            else { for (int i = 0; i < Math.min(loaded.length, maxSlotCooldowns.length); i++) maxSlotCooldowns[i] = loaded[i]; }
        }
        // The loaded arrays are adopted at any length here, then forced to two entries just below.
        if (tag.m_128441_("PlateCooldowns")) plateCooldowns = tag.m_128465_("PlateCooldowns");
        if (tag.m_128441_("PlateMaxCooldowns")) plateMaxCooldowns = tag.m_128465_("PlateMaxCooldowns");

        // Normalize plate arrays to exactly two entries
        plateCooldowns = normalizeTo(plateCooldowns, 2);
        plateMaxCooldowns = normalizeTo(plateMaxCooldowns, 2);

        // Without a Grid key, the grid keeps whatever it held before this call.
        if (tag.m_128441_("Grid")) grid.load(tag.m_128469_("Grid"));

        // Unlike most fields, a missing gear slot key resets that slot to ItemStack.f_41583_
        // instead of keeping its current stack.
        for (GearSlot slot : GearSlot.values()) {
            if (tag.m_128441_(slot.name())) {
                setSlot(slot, ItemStack.m_41712_(tag.m_128469_(slot.name())));
            } else {
                setSlot(slot, ItemStack.f_41583_);
            }
        }
        // Cleared first so pins from before the load never survive. Saved ordinals outside the
        // enum's range are dropped.
        pinnedGearSlots.clear();
        if (tag.m_128441_("PinnedGearSlots")) {
            for (int ord : tag.m_128465_("PinnedGearSlots")) {
                if (ord >= 0 && ord < GearSlot.values().length) pinnedGearSlots.set(ord);
            }
        }
        // All slots are reset before reading. Entries with an out-of-range Slot or no Item
        // compound are skipped, and a repeated Slot index is overwritten by the later entry.
        Arrays.fill(quickAccessSlots, ItemStack.f_41583_);
        if (tag.m_128425_("QuickAccess", 9)) {
            ListTag quickAccessList = tag.m_128437_("QuickAccess", 10);
            for (int i = 0; i < quickAccessList.size(); i++) {
                CompoundTag slotTag = quickAccessList.m_128728_(i);
                int slot = slotTag.m_128451_("Slot");
                if (slot >= 0 && slot < quickAccessSlots.length && slotTag.m_128425_("Item", 10)) {
                    quickAccessSlots[slot] = ItemStack.m_41712_(slotTag.m_128469_("Item"));
                }
            }
        }
        pendingQuickUseActive = tag.m_128471_("PendingQuickUseActive");
        pendingQuickUseFoundInGrid = tag.m_128471_("PendingQuickUseFoundInGrid");
        pendingQuickUseX = tag.m_128441_("PendingQuickUseX") ? tag.m_128451_("PendingQuickUseX") : -1;
        pendingQuickUseY = tag.m_128441_("PendingQuickUseY") ? tag.m_128451_("PendingQuickUseY") : -1;
        pendingQuickUseRotated = tag.m_128451_("PendingQuickUseRotated");
        pendingQuickUseSlot = null;
        if (tag.m_128441_("PendingQuickUseSlot")) {
            // An unknown saved name leaves the slot null instead of failing the load.
            try { pendingQuickUseSlot = GearSlot.valueOf(tag.m_128461_("PendingQuickUseSlot")); }
            catch (IllegalArgumentException ignored) {}
        }
        platesInCurios = tag.m_128471_("PlatesInCurios");
        // 0 when the key is absent, matching the field's default.
        plateCapacity = tag.m_128441_("PlateCapacity") ? tag.m_128451_("PlateCapacity") : 0;

        // Resolve out-of-bounds and overlapping grid placements from the loaded data.
        normalizeGrid();
        grid.revalidateOverlaps();
    }
}
