package com.pribetor.hdws.client.crate;

import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootQuantityChance;
import com.pribetor.hdws.rarity.Rarity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/** Client-side mirror of the grid a player is currently viewing. */
public final class ClientCrateData {
    /**
     * Never instantiated. All state is static, so the client mirrors one crate grid at a time.
     */
    private ClientCrateData() {}

    public static BlockPos pos = null;
    public static int width = 2, height = 2;
    public static byte phase = 1;
    public static final List<Entry> entries = new ArrayList<>();
    /** Bumped on every grid update. */
    public static int version = 0;

    // Crate settings and palette.
    public static int respawnSec = CrateConstants.DEFAULT_RESPAWN_SEC;
    public static int minItems = CrateConstants.DEFAULT_MIN_ITEMS, maxItems = CrateConstants.DEFAULT_MAX_ITEMS;
    /** Tier from which a looted slot's search starts to slow down. */
    public static Rarity searchSlowdownFrom = CrateConstants.DEFAULT_SEARCH_SLOWDOWN_FROM;
    public static int searchSlowdownStepTicks = CrateConstants.DEFAULT_SEARCH_SLOWDOWN_STEP_TICKS;
    public static final List<String> presetNames = new ArrayList<>();
    public static final List<Template> templates = new ArrayList<>();
    /** Bumped on every settings update. */
    public static int settingsVersion = 0;

    /** Crate-signal state, set by acceptSettings(). */
    public static boolean signalSupported;
    public static boolean signalEnabled;
    /** False = read-only mode: the crate's settings can't be edited. */
    public static boolean canEdit;
    /** Seconds shown in the crate-signal box. */
    public static int signalSeconds = CrateConstants.DEFAULT_SIGNAL_SECONDS;

    private static boolean openRequested = false;

    /**
     * Replaces the whole grid and bumps version. Returns whether requestOpen() was called since
     * the previous grid. A null pos throws here.
     */
    public static boolean accept(BlockPos pos, int w, int h, byte phase, List<Entry> list) {
        // A grid for a *different* source crate resets the editability flag so a stale value can't
        // carry over; acceptSettings() sets it again.
        if (!pos.equals(ClientCrateData.pos)) canEdit = false;
        ClientCrateData.pos = pos;
        // Sizes are floored at 1, so a zero or negative size from the packet never reaches the
        // grid code.
        ClientCrateData.width = Math.max(1, w);
        ClientCrateData.height = Math.max(1, h);
        ClientCrateData.phase = phase;
        entries.clear();
        entries.addAll(list);
        version++;
        // Read-and-clear, so one open request opens at most one grid.
        boolean open = openRequested;
        openRequested = false;
        return open;
    }

    /** Applies settings pushed by the server for a crate's source grid. */
    public static void acceptSettings(BlockPos pos, int respawnSec, int minItems, int maxItems,
            Rarity searchSlowdownFrom, int searchSlowdownStepTicks,
            List<String> presets, List<Template> list,
            boolean signalSupported, boolean signalEnabled, int signalSeconds) {
        // Settings also set pos, so isActive() is true after a settings push even before any grid
        // arrives.
        ClientCrateData.pos = pos;
        ClientCrateData.respawnSec = respawnSec;
        ClientCrateData.minItems = minItems;
        ClientCrateData.maxItems = maxItems;
        ClientCrateData.searchSlowdownFrom = searchSlowdownFrom == null
                ? CrateConstants.DEFAULT_SEARCH_SLOWDOWN_FROM : searchSlowdownFrom;
        // Clamped to 0..200, e.g. 250 becomes 200 and -3 becomes 0.
        ClientCrateData.searchSlowdownStepTicks =
                Math.max(0, Math.min(CrateConstants.MAX_SEARCH_SLOWDOWN_STEP_TICKS, searchSlowdownStepTicks));
        presetNames.clear();
        presetNames.addAll(presets);
        templates.clear();
        templates.addAll(list);
        ClientCrateData.signalSupported = signalSupported;
        ClientCrateData.signalEnabled = signalEnabled;
        ClientCrateData.signalSeconds = signalSeconds;
        // A settings push grants edit access.
        ClientCrateData.canEdit = true;
        settingsVersion++;
    }

    public static void requestOpen() {
        openRequested = true;
    }

    /**
     * Bumping both versions lets anything watching either counter notice the reset.
     */
    public static void clear() {
        pos = null;
        phase = 1;
        entries.clear();
        // The palette is dropped together with the grid.
        templates.clear();
        presetNames.clear();
        // Reset the settings defaults too, so a later crate never inherits this one's
        // slowdown until its own settings arrive.
        searchSlowdownFrom = CrateConstants.DEFAULT_SEARCH_SLOWDOWN_FROM;
        searchSlowdownStepTicks = CrateConstants.DEFAULT_SEARCH_SLOWDOWN_STEP_TICKS;
        minItems = CrateConstants.DEFAULT_MIN_ITEMS;
        maxItems = CrateConstants.DEFAULT_MAX_ITEMS;
        version++;
        settingsVersion++;
        openRequested = false;
        canEdit = false;
        signalEnabled = false;
        signalSupported = false;
    }

    public static boolean isActive() { return pos != null; }

    /**
     * Returns the first covering entry in list order, so overlaps resolve to the earlier entry.
     * Returns null for an empty cell.
     */
    public static Entry entryAt(int cx, int cy) {
        for (Entry e : entries) {
            if (e.covers(cx, cy)) return e;
        }
        return null;
    }

    public static class Entry {
        public ItemStack stack = ItemStack.f_41583_;
        public int x, y, w, h;
        public int rot;
        public boolean searching;

        /**
         * Bounds are half-open: an entry with x = 2 and w = 3 covers columns 2, 3 and 4.
         */
        public boolean covers(int cx, int cy) {
            return cx >= x && cx < x + w && cy >= y && cy < y + h;
        }
    }

    public static class Template {
        public ItemStack stack = ItemStack.f_41583_;
        public float chance;
        public Rarity rarity = Rarity.COMMON;
        /** Possible stack sizes with draw chances. */
        public List<LootQuantityChance> quantities = List.of();
    }
}
