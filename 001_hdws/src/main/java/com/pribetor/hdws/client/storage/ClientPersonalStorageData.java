package com.pribetor.hdws.client.storage;

import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.storage.PersonalStorageData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client cache of the player's personal storage.
 * Entries are independent of the screen so a snapshot that arrives before the
 * screen opens survives for it; {@link #consumePendingOpen} reports whether
 * the snapshot asked for the screen to open. Local changes
 * ({@link #applyLocalAdd}, {@link #applyLocalMove}, {@link #applyLocalRemove})
 * update the cache without waiting for a new snapshot.
 */
public final class ClientPersonalStorageData {

  private ClientPersonalStorageData() {
  }

  /** Cache entry mirroring {@code PersonalStorageData.StoredItem}. */
  public static class Entry {
    public ItemStack stack;
    public int tab;
    public int x;
    public int y;
    public int rot;
  }

  /**
   * Null means no snapshot has arrived; hasData and key() both depend on this.
   */
  private static String key = null;
  private static int cols = PersonalStorageData.TAB_COLS;
  /**
   * 80 rows until the first snapshot replaces it.
   */
  private static int rows = PersonalStorageData.BIG_ROWS;
  private static int tabs = PersonalStorageData.TABS;
  private static int unlocked = 1;
  private static int activeTab = 0;
  /**
   * Bit 0 set means only tab 0 counts as unlocked before any snapshot.
   */
  private static int unlockedMask = 1;
  private static boolean pendingOpen = false;
  private static final List<String> tabNames = new ArrayList<>();
  public static final List<Entry> items = new ArrayList<>();
  /** Incremented whenever the cached items or snapshot change. */
  private static long revision;

  public static long revision() {
    return revision;
  }

  /**
   * Replaces the cache with a server snapshot and notifies an open
   * {@link GearScreen} when the layout or active tab changed.
   */
  public static void accept(String key, int cols, int rows, int tabs,
      int unlocked, boolean open, List<String> names,
      List<PersonalStorageData.StoredItem> list, int mask) {
    int previousTab = activeTab;
    // Must be computed before the fields below are overwritten, since it compares old values with
    // new ones.
    boolean layoutChanged = !java.util.Objects.equals(
        ClientPersonalStorageData.key, key)
        || ClientPersonalStorageData.cols != cols
        || ClientPersonalStorageData.rows != rows
        || ClientPersonalStorageData.tabs != tabs || unlockedMask != mask;
    ClientPersonalStorageData.key = key;
    ClientPersonalStorageData.cols = cols;
    ClientPersonalStorageData.rows = rows;
    ClientPersonalStorageData.tabs = tabs;
    unlockedMask = mask;
    // Count the unlocked tabs that fall within the tab range.
    ClientPersonalStorageData.unlocked = Integer.bitCount(
        mask & ((1 << tabs) - 1));
    tabNames.clear();
    for (int i = 0; i < tabs; i++)
      tabNames.add(i < names.size() ? names.get(i) : "");
    items.clear();
    for (var it : list) {
      Entry e = new Entry();
      e.stack = it.stack;
      e.tab = it.tab;
      e.x = it.x;
      e.y = it.y;
      e.rot = it.rot;
      items.add(e);
    }
    revision++;
    // Keeps the selected tab inside the new range, e.g. tab 12 becomes 4 when tabs drops to 5;
    // with tabs = 0 it becomes 0.
    activeTab = Math.max(0, Math.min(activeTab, tabs - 1));
    // A forced tab change counts as a layout change so an open screen refreshes.
    layoutChanged |= activeTab != previousTab;
    if (layoutChanged
        && net.minecraft.client.Minecraft.m_91087_().f_91080_ instanceof
        com.pribetor.hdws.client.gear.GearScreen screen) {
      screen.storageLayoutChanged();
    }
    // Only ever set here, so a later snapshot with open = false does not cancel an earlier
    // request.
    if (open)
      pendingOpen = true;
  }

  @Nullable
  public static Entry entryAt(int tab, int x, int y) {
    // Exact match on the stored tab, x and y; with duplicates the earliest entry wins.
    for (var e : items)
      if (e.tab == tab && e.x == x && e.y == y)
        return e;
    return null;
  }

  /** Moves an entry locally. */
  public static void applyLocalMove(int sTab, int sX, int sY,
      int dTab, int dX, int dY, int rotation) {
    // A missing source leaves the cache and revision untouched.
    var e = entryAt(sTab, sX, sY);
    if (e != null) {
      e.tab = dTab;
      e.x = dX;
      e.y = dY;
      // Keeps the rotation in 0..3, e.g. 5 becomes 1 and -1 becomes 3.
      e.rot = rotation & 3;
      revision++;
    }
  }

  /** Removes an entry locally. */
  public static void applyLocalRemove(int tab, int x, int y) {
    var e = entryAt(tab, x, y);
    if (e != null) {
      items.remove(e);
      revision++;
    }
  }

  /** Adds an entry locally. */
  public static void applyLocalAdd(int tab, int x, int y, int rotation,
      ItemStack stack) {
    Entry e = new Entry();
    e.tab = tab;
    e.x = x;
    e.y = y;
    e.rot = rotation & 3;
    e.stack = stack;
    // There is no check for an existing entry at that position, so entryAt would still return the
    // older one.
    items.add(e);
    revision++;
  }

  @Nullable
  public static String getTabName(int tab) {
    if (tab < 0 || tab >= tabNames.size())
      return null;
    String s = tabNames.get(tab);
    // Blank names are reported as null, the same as no name.
    return s == null || s.isBlank() ? null : s;
  }

  /** Renames a tab locally; null clears the name. */
  public static void setTabName(int tab, @Nullable String name) {
    // Pads the list up to tabs before setting; the tab index must still be below the list size.
    while (tabNames.size() < tabs)
      tabNames.add("");
    tabNames.set(tab, name == null ? "" : name);
  }

  public static String key() {
    // Falls back to "big" when no snapshot has been received.
    return key == null ? "big" : key;
  }

  public static int cols() {
    return cols;
  }

  public static int rows() {
    return rows;
  }

  public static int tabs() {
    return tabs;
  }

  public static int unlocked() {
    return unlocked;
  }

  public static boolean isUnlocked(int tab) {
    return tab >= 0 && tab < tabs && (unlockedMask & (1 << tab)) != 0;
  }

  /** True if the tab is unlocked or still holds non-empty items. */
  public static boolean canWithdraw(int tab) {
    // A locked tab that still holds items stays withdrawable, so its contents can be emptied.
    return tab >= 0 && tab < tabs && (isUnlocked(tab) || items.stream()
        .anyMatch(item -> item.tab == tab && !item.stack.m_41619_()));
  }

  public static boolean withdrawalOnly(int tab) {
    return !isUnlocked(tab) && canWithdraw(tab);
  }

  public static int activeTab() {
    // Clamped again on read in case tabs changed after the last clamp.
    return Math.min(activeTab, Math.max(0, tabs - 1));
  }

  public static void setActiveTab(int t) {
    // Out-of-range values are ignored and the current tab is kept.
    if (t >= 0 && t < tabs)
      activeTab = t;
  }

  public static boolean hasData() {
    return key != null;
  }

  public static boolean consumePendingOpen() {
    // Read-and-clear, so only the first caller after a snapshot sees true.
    boolean p = pendingOpen;
    pendingOpen = false;
    return p;
  }

  @Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
  public static class Events {
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
      // Reset the cache so it doesn't carry over into the next session.
      key = null;
      items.clear();
      pendingOpen = false;
      activeTab = 0;
      tabNames.clear();
      // Restores the initial mask; cols, rows and tabs keep their values until the next snapshot.
      unlockedMask = 1;
      // Bumped so anything keyed on revision notices the cleared cache.
      revision++;
    }
  }
}
