/*
 * Holds one owner's personal storage: one bitmask of unlocked tabs shared by all storages, plus,
 * for each string key, a grid geometry, a list of placed stacks and optional tab names. Deposits
 * go through canDeposit, which needs an unlocked tab whose index is inside that key's geometry;
 * withdrawals also allow locked tabs that still hold items. insertAt places or merges at one exact
 * cell, while addItem first tops up matching stacks and then fills free cells tab by tab. reflow
 * repacks every tab through GridInventory, sends what no longer fits back through addItem, and
 * returns the rest. serializeNBT and deserializeNBT round-trip everything, including the older
 * count-based unlock format.
 */
package com.pribetor.hdws.storage;

import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;

public class PersonalStorageData {

    /**
     * TABS also bounds the mask: no bit at or above it is ever set, and deserializeNBT masks such
     * bits off.
     */
    public static final int TABS = 13;
    public static final int MIN_TABS = 1;
    public static final int TAB_COLS = 8;
    public static final int BIG_ROWS = 80;
    /**
     * Extra tabs on top of the one always-unlocked tab; deserializeNBT clamps the legacy Bonus
     * into 0..this.
     */
    public static final int MAX_UNLOCK_BONUS = TABS - MIN_TABS;

    /**
     * w and h are the footprint in cells after rotation; only bit 0 of rot decides whether width
     * and height are swapped.
     */
    public static class StoredItem {
        public int tab, x, y, w, h, rot;
        public ItemStack stack = ItemStack.f_41583_;
    }

    /**
     * Bit n set means tab n is unlocked; it starts with tab 0 only, and revokeTab and
     * changeUnlockedTabs keep at least one bit set.
     */
    private int unlockedMask = 1;
    /**
     * Arrays are {cols, rows, tabs}; a key without an entry uses the default from geometry().
     */
    private final Map<String, int[]> geometry = new HashMap<>();
    private final Map<String, List<StoredItem>> storages = new HashMap<>();
    private final Map<String, String[]> tabNames = new HashMap<>();

    /** Display name for a tab; null when unset or blank. */
    public String getTabName(String key, int tab) {
        String[] arr = tabNames.get(key);
        if (arr == null || tab < 0 || tab >= arr.length) return null;
        String s = arr[tab];
        return (s == null || s.isBlank()) ? null : s;
    }

    /** Empty/blank name clears it back to the default. */
    public void setTabName(String key, int tab, String name) {
        // The names array is sized from the key's current tab count, so a tab past it is ignored
        // until ensureStorage grows the array.
        int tabsN = geometry(key)[2];
        String[] arr = tabNames.computeIfAbsent(key, k -> new String[tabsN]);
        if (tab < 0 || tab >= arr.length) return;
        arr[tab] = (name == null || name.isBlank()) ? null : name;
    }

    public int unlockedTabs() { return Integer.bitCount(unlockedMask); }

    public int unlockedMask() { return unlockedMask; }

    public boolean isTabUnlocked(int tab) {
        return tab >= 0 && tab < TABS && (unlockedMask & (1 << tab)) != 0;
    }

    /**
     * Negative tabs are rejected by isTabUnlocked rather than by the geometry check.
     */
    public boolean canDeposit(String key, int tab) {
        return tab < geometry(key)[2] && isTabUnlocked(tab);
    }

    // Items left on a locked tab can still be taken out.
    public boolean canWithdraw(String key, int tab) {
        if (tab < 0 || tab >= geometry(key)[2]) return false;
        // Empty stacks do not count, so a locked tab holding only empty entries is closed both
        // ways.
        return isTabUnlocked(tab) || storages.getOrDefault(key, List.of()).stream()
                .anyMatch(it -> it.tab == tab && !it.stack.m_41619_());
    }

    // Revoking never drops below one unlocked tab; items on a revoked tab
    // stay there and can still be withdrawn.
    public boolean revokeTab(int tab) {
        // isTabUnlocked already rejects out-of-range tabs, so no separate bounds check is needed.
        if (!isTabUnlocked(tab) || unlockedTabs() <= MIN_TABS) return false;
        unlockedMask &= ~(1 << tab);
        return true;
    }

    public boolean grantTab(int tab) {
        if (tab < 0 || tab >= TABS || isTabUnlocked(tab)) return false;
        unlockedMask |= 1 << tab;
        return true;
    }

    public boolean addUpgrade(int bonus) {
        // A negative bonus means unlock everything: a delta of TABS is clamped down to the full
        // count.
        return changeUnlockedTabs(bonus < 0 ? PersonalStorageData.TABS : bonus);
    }

    /**
     * Change the number of unlocked tabs by delta, clamped to the valid range.
     * Positive values grant the lowest locked tabs; negative values revoke the
     * highest unlocked tabs.
     */
    public boolean changeUnlockedTabs(int delta) {
        int current = unlockedTabs();
        // The sum is taken as a long so a delta near Integer.MIN_VALUE or MAX_VALUE cannot wrap
        // before clamping to 1..TABS.
        int next = (int) Math.max(MIN_TABS, Math.min(TABS, (long) current + delta));
        if (next == current) return false;
        if (next > current) {
            // Fills gaps from tab 0 upward: with mask 0b101 (2 tabs) and delta +1, tab 0 is
            // already set, tab 1 gets set and the count reaches 3.
            for (int tab = 0; tab < TABS && unlockedTabs() < next; tab++)
                unlockedMask |= (1 << tab);
        } else {
            // Clears from tab 12 downward: with mask 0b111 and delta -2, tabs 12..3 are already
            // clear, then tabs 2 and 1 are cleared, leaving tab 0.
            for (int tab = TABS - 1; tab >= 0 && unlockedTabs() > next; tab--)
                unlockedMask &= ~(1 << tab);
        }
        return true;
    }

    // geometry = {cols, rows, tabs}
    public boolean ensureStorage(String key, int cols, int rows, int tabs) {
        // A change that would cut off any stored item is refused and nothing is modified.
        if (!fitsGeometry(key, cols, rows, tabs)) return false;
        geometry.put(key, new int[] {cols, rows, tabs});
        storages.computeIfAbsent(key, k -> new ArrayList<>());
        String[] names = tabNames.get(key);
        // Names are only grown to the new tab count, never truncated, so they survive a shrink
        // followed by a regrow.
        if (names != null && names.length < tabs) tabNames.put(key, Arrays.copyOf(names, tabs));
        return true;
    }

    public boolean fitsGeometry(String key, int cols, int rows, int tabs) {
        if (cols < 1 || rows < 1 || tabs < 1 || tabs > TABS) return false;
        for (StoredItem it : storages.getOrDefault(key, List.of())) {
            if (it.stack.m_41619_()) continue;
            GridItemProperties.Size size = GridItemProperties.get(it.stack);
            // Takes the larger of the recorded footprint and the item's current size for its
            // rotation; e.g. an item at x=6 that is two cells wide fits 8 columns but not 7.
            int w = Math.max(it.w, (it.rot & 1) != 0 ? size.height() : size.width());
            int h = Math.max(it.h, (it.rot & 1) != 0 ? size.width() : size.height());
            if (it.tab < 0 || it.tab >= tabs || it.x < 0 || it.y < 0
                    || (long) it.x + w > cols || (long) it.y + h > rows) return false;
        }
        return true;
    }

    public int[] geometry(String key) {
        // The default array is new on each call, but a stored array is returned itself, so writing
        // into it changes that key's geometry.
        return geometry.getOrDefault(key, new int[] {TAB_COLS, BIG_ROWS, TABS});
    }

    /**
     * Creates and keeps an empty list for an unknown key, so any lookup through here registers the
     * key in storageKeys and serializeNBT.
     */
    public List<StoredItem> items(String key) { return storages.computeIfAbsent(key, k -> new ArrayList<>()); }

    /** A snapshot of every known storage key. */
    public Set<String> storageKeys() { return Set.copyOf(storages.keySet()); }

    /**
     * Matches only an item's top-left cell, not every cell it covers.
     */
    public StoredItem find(String key, int tab, int x, int y) {
        for (StoredItem it : items(key)) if (it.tab == tab && it.x == x && it.y == y) return it;
        return null;
    }

    public boolean areaFree(String key, int tab, int x, int y, int w, int h, StoredItem ignore) {
        for (StoredItem it : items(key)) {
            if (it == ignore || it.tab != tab) continue;
            // Half-open rectangle overlap: a 2x1 item at x=0 and another at x=2 touch but do not
            // overlap, since 0+2 > 2 is false.
            if (x < it.x + it.w && x + w > it.x && y < it.y + it.h && y + h > it.y) return false;
        }
        return true;
    }

    public void add(String key, int tab, int x, int y, int w, int h, int rot, ItemStack stack) {
        StoredItem it = new StoredItem();
        // The footprint is clamped to at least 1x1; rot and the stack are stored as given.
        it.w = Math.max(1, w); it.h = Math.max(1, h);
        it.tab = tab; it.x = x; it.y = y; it.rot = rot; it.stack = stack;
        items(key).add(it);
    }

    public void move(StoredItem it, int tab, int x, int y, int rot) {
        GridItemProperties.Size s = GridItemProperties.get(it.stack);
        // The footprint is recomputed from the stack's current size rather than kept from before.
        it.w = rot % 2 != 0 ? s.height() : s.width();
        it.h = rot % 2 != 0 ? s.width() : s.height();
        it.tab = tab; it.x = x; it.y = y; it.rot = rot;
    }

    /**
     * Place a stack at exact (tab, x, y, rot), merging into the single
     * matching item already occupying that area, if any.
     *
     * @return how many items were deposited; 0 if the position is invalid.
     */
    public int insertAt(String key, ItemStack in, int tab, int x, int y, int rot) {
        return insertAt(key, in, tab, x, y, rot, false);
    }

    /**
     * @param requireAll only deposit if the WHOLE stack fits.
     */
    public int insertAt(String key, ItemStack in, int tab, int x, int y, int rot, boolean requireAll) {
        if (in.m_41619_()) return 0;
        int[] geo = geometry(key);
        GridItemProperties.Size s = GridItemProperties.get(in);
        int w = (rot & 1) != 0 ? s.height() : s.width();
        int h = (rot & 1) != 0 ? s.width() : s.height();
        if (!canDeposit(key, tab) || x < 0 || y < 0 || (long) x + w > geo[0] || (long) y + h > geo[1]) return 0;

        StoredItem target = null; // The item occupying the target cell, if any
        // Scanning the whole tab lets an item be dropped onto any cell of an existing stack, but a
        // footprint touching two stacks is refused.
        for (StoredItem it : items(key)) {
            if (it.tab != tab) continue;
            if (x < it.x + it.w && x + w > it.x && y < it.y + it.h && y + h > it.y) {
                if (target != null) return 0; // Hit multiple items? Not allowed
                target = it;
            }
        }

        // Caps the amount at the per-stack limit: a 100-item stack with a limit of 64 gives 64, or
        // 0 when requireAll is set.
        int toInsert = Math.min(in.m_41613_(), StackSizeManager.resolvePersonalStorage(in));
        if (requireAll && toInsert != in.m_41613_()) return 0;
        if (target == null) {
            // Only the low two bits of rot are kept; the stored stack is a new copy, and the
            // amount taken is reported only through the return value.
            add(key, tab, x, y, w, h, rot & 3, in.m_255036_(toInsert));
            return toInsert;
        }
        // A stack that differs from the occupant cannot merge, so the deposit fails instead of
        // swapping.
        if (!ItemStack.m_150942_(in, target.stack)) return 0;
        // Room left in the target: a target of 50 with a limit of 64 takes at most 14, and a
        // target already over its limit takes 0.
        toInsert = Math.min(toInsert, Math.max(0, StackSizeManager
                .resolvePersonalStorage(target.stack) - target.stack.m_41613_()));
        if (requireAll && toInsert != in.m_41613_()) return 0;
        target.stack.m_41769_(toInsert);
        return toInsert;
    }

    /**
     * First merge into every matching stack on a tab that accepts deposits,
     * then place any remainder in new cells.
     */
    public int addItem(String key, ItemStack in, int startTab, int rotation) {
        if (in.m_41619_()) return 0;
        int remaining = in.m_41613_();
        int[] geo = geometry(key);
        int tabs = geo[2]; // never touch tabs that don't exist

        // The merge pass follows list order across every tab that accepts deposits, regardless of
        // startTab.
        for (StoredItem target : items(key)) {
            if (!canDeposit(key, target.tab) || !ItemStack.m_150942_(in, target.stack))
                continue;
            int moved = Math.min(remaining, Math.max(0, StackSizeManager
                    .resolvePersonalStorage(target.stack) - target.stack.m_41613_()));
            target.stack.m_41769_(moved);
            remaining -= moved;
            if (remaining == 0) return in.m_41613_();
        }

        GridItemProperties.Size s = GridItemProperties.get(in);
        for (int offset = 0; offset < tabs && remaining > 0; offset++) {
            // Tabs are tried in wrap-around order: startTab 5 with 13 tabs visits 5..12 and then
            // 0..4; a negative startTab starts at 0.
            int tab = Math.floorMod(Math.max(0, startTab) + offset, tabs);
            if (!canDeposit(key, tab)) continue;
            // Try the requested orientation first, then the flipped one.
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                // Keeps bit 1 of rotation and flips bit 0 on the second pass, so rotation 3 tries
                // 3 and then 2.
                int rot = (rotation & 2) | ((rotation & 1) ^ pass);
                int w = (rot & 1) != 0 ? s.height() : s.width();
                int h = (rot & 1) != 0 ? s.width() : s.height();
                for (int y = 0; y <= geo[1] - h && remaining > 0; y++)
                    for (int x = 0; x <= geo[0] - w && remaining > 0; x++) {
                        // Each free cell found in row-major order gets a new stack of up to one
                        // stack limit, so a large deposit spreads over several cells.
                        if (areaFree(key, tab, x, y, w, h, null)) {
                            int moved = Math.min(remaining, StackSizeManager
                                    .resolvePersonalStorage(in));
                            add(key, tab, x, y, w, h, rot, in.m_255036_(moved));
                            remaining -= moved;
                        }
                    }
            }
        }
        // Returns the amount taken; in itself is not shrunk here.
        return in.m_41613_() - remaining;
    }

    public void remove(String key, StoredItem it) { items(key).remove(it); }

    public List<ItemStack> reflow() {
        List<ItemStack> overflow = new ArrayList<>();
        // Iterating a snapshot lets the addItem calls below create list entries without disturbing
        // this loop.
        for (String key : storageKeys()) {
            int[] geo = geometry(key);
            List<StoredItem> relocate = new ArrayList<>();
            for (int tab = 0; tab < geo[2]; tab++) {
                GridInventory grid = new GridInventory(geo[0], geo[1]);
                Map<GridStack, StoredItem> source = new HashMap<>();
                for (StoredItem item : items(key)) {
                    if (item.tab != tab || item.stack.m_41619_()) continue;
                    GridStack stack = new GridStack(item.stack, item.x, item.y, item.rot);
                    grid.add(stack);
                    source.put(stack, item);
                }
                // The stacks GridInventory.reflow returns are the ones it could not place; they
                // are re-deposited only after every tab is laid out.
                for (GridStack unplaced : grid.reflow()) {
                    relocate.add(source.get(unplaced));
                }
                for (GridStack placed : grid.getItems()) {
                    StoredItem item = source.get(placed);
                    move(item, tab, placed.getX(), placed.getY(), placed.getRotation());
                }
            }
            // Items that no longer fit go back through the merge-then-place
            // path, starting at their old tab.
            items(key).removeAll(relocate);
            for (StoredItem item : relocate) {
                // Re-depositing can merge into stacks on other tabs or land on another tab;
                // item.rot is the orientation tried first.
                int accepted = addItem(key, item.stack, item.tab, item.rot);
                if (accepted < item.stack.m_41613_()) {
                    // Whatever addItem could not take comes back as a new stack of the remainder.
                    overflow.add(item.stack.m_255036_(
                            item.stack.m_41613_() - accepted));
                }
            }
        }
        return overflow;
    }

    public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        // Bonus and All keep the count-based format readable; UnlockedTabMask carries the exact
        // set of tabs.
        root.m_128405_("Bonus", unlockedTabs() - MIN_TABS);
        root.m_128379_("All", unlockedTabs() == TABS);
        root.m_128405_("UnlockedTabMask", unlockedMask);
        ListTag stor = new ListTag();
        for (Map.Entry<String, List<StoredItem>> e : storages.entrySet()) {
            CompoundTag s = new CompoundTag();
            s.m_128359_("Key", e.getKey());
            int[] g = geometry(e.getKey());
            s.m_128405_("Cols", g[0]); s.m_128405_("Rows", g[1]); s.m_128405_("Tabs", g[2]);
            ListTag its = new ListTag();
            for (StoredItem it : e.getValue()) {
                // Empty entries are dropped on save, and deserializeNBT skips them on load as
                // well.
                if (it.stack.m_41619_()) continue;
                CompoundTag t = new CompoundTag();
                t.m_128405_("Tab", it.tab); t.m_128405_("X", it.x); t.m_128405_("Y", it.y);
                t.m_128405_("W", it.w); t.m_128405_("H", it.h); t.m_128405_("Rot", it.rot);
                t.m_128365_("Item", LargeStackCodec.save(it.stack));
                its.add(t);
            }
            s.m_128365_("Items", its);
            stor.add(s);
            // Tab names are stored in a separate list next to Items.
            ListTag names = new ListTag();
            String[] arr = tabNames.get(e.getKey());
            if (arr != null) for (int i = 0; i < Math.min(arr.length, TABS); i++)
                names.add(StringTag.m_129297_(arr[i] == null ? "" : arr[i]));
            if (!names.isEmpty()) s.m_128365_("TabNames", names);
        }
        root.m_128365_("Storages", stor);
        return root;
    }

    public void deserializeNBT(CompoundTag tag) {
        // Legacy count: All gives 13, otherwise 1 plus Bonus clamped to 0..12; e.g. Bonus 3 gives
        // 4 tabs and mask 0b1111.
        int legacyCount = tag.m_128471_("All") ? TABS
                : MIN_TABS + Math.max(0, Math.min(MAX_UNLOCK_BONUS, tag.m_128451_("Bonus")));
        // A saved mask takes precedence over the legacy values, with bits at or above TABS
        // dropped.
        unlockedMask = tag.m_128441_("UnlockedTabMask")
                ? tag.m_128451_("UnlockedTabMask") & ((1 << TABS) - 1)
                : (1 << legacyCount) - 1;
        // An all-zero mask is replaced by tab 0 so at least one tab stays open.
        if (unlockedMask == 0) unlockedMask = 1;
        // Loading replaces the state of every key rather than merging into it.
        storages.clear();
        geometry.clear();
        tabNames.clear();
        // 10 = compound tag, 8 = string tag
        ListTag stor = tag.m_128437_("Storages", 10);
        for (int i = 0; i < stor.size(); i++) {
            CompoundTag s = stor.m_128728_(i);
            String key = s.m_128461_("Key");
            // Every stored dimension is clamped to at least 1.
            geometry.put(key, new int[] {
                Math.max(1, s.m_128451_("Cols")), Math.max(1, s.m_128451_("Rows")), Math.max(1, s.m_128451_("Tabs"))});
            List<StoredItem> list = new ArrayList<>();
            ListTag names = s.m_128437_("TabNames", 8);
            if (!names.isEmpty()) {
                // The array covers at least the saved tab count, so setTabName can fill later tabs
                // without regrowing it.
                String[] arr = new String[Math.max(names.size(), s.m_128451_("Tabs"))];
                for (int n = 0; n < names.size() && n < arr.length; n++)
                    arr[n] = names.m_128778_(n);
                tabNames.put(key, arr);
            }
            ListTag its = s.m_128437_("Items", 10);
            for (int j = 0; j < its.size(); j++) {
                CompoundTag t = its.m_128728_(j);
                StoredItem it = new StoredItem();
                it.tab = t.m_128451_("Tab"); it.x = t.m_128451_("X"); it.y = t.m_128451_("Y");
                // The footprint is clamped to 1x1 as in add; tab, position and rot are taken as
                // saved.
                it.w = Math.max(1, t.m_128451_("W")); it.h = Math.max(1, t.m_128451_("H"));
                it.rot = t.m_128451_("Rot");
                // Each stack is read back through LargeStackCodec, the counterpart of the save
                // call in serializeNBT.
                it.stack = LargeStackCodec.load(t.m_128469_("Item"));
                if (!it.stack.m_41619_()) list.add(it);
            }
            storages.put(key, list);
        }
    }
}
