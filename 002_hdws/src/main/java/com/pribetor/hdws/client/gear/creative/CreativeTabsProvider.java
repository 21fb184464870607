package com.pribetor.hdws.client.gear.creative;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

/**
 * Builds the client-side list of useful creative tabs from the currently
 * registered creative mode tabs (the same API the creative screen
 * uses). Re-runs {@link CreativeModeTabs#m_269226_} so the displayed contents match
 * the player's feature flags and operator status.
 *
 * This is client-only.
 */
public class CreativeTabsProvider {

    /** A single creative tab plus a pre-resolved title, icon and search flag. */
    public record TabInfo(CreativeModeTab tab, String title, ItemStack icon, boolean search) {
        public static TabInfo of(CreativeModeTab tab) {
            return new TabInfo(tab, tab.m_40786_().getString(), tab.m_40787_(), tab.hasSearchBar());
        }
    }

    private final List<TabInfo> tabs = new ArrayList<>();

    /**
     * Rebuild the tab list (and, if a player is available, refresh each
     * tab's contents). Safe to call repeatedly or
     * before a world is loaded (it then only reads titles/icons).
     */
    public void rebuild(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;

        // Empty contents only mean something after a rebuild; without a player, empty tabs are
        // kept.
        boolean rebuilt = false;

        if (player != null) {
            // Refreshes every tab's contents for this player before the filtering below reads
            // them.
            CreativeModeTabs.m_269226_(
                    player.f_108617_.m_247016_(),
                    player.m_36337_(),
                    player.m_9236_().m_9598_()
            );

            rebuilt = true;
        }

        // Refilled from scratch on every call. The closing sort is stable, so registry order
        // survives within the search and non-search groups.
        this.tabs.clear();

        for (CreativeModeTab t : CreativeModeTabs.m_257478_()) {
            if (t == null || t.m_257962_() == null) {
                continue;
            }

            // Skip the saved-hotbar and survival-inventory tabs.
            CreativeModeTab.Type type = t.m_257962_();

            if (type == CreativeModeTab.Type.HOTBAR || type == CreativeModeTab.Type.INVENTORY) {
                continue;
            }

            // When contents were rebuilt, drop tabs that built no entries;
            // search tabs are always kept.
            if (rebuilt && !t.hasSearchBar() && t.m_260957_().isEmpty()) {
                continue;
            }

            this.tabs.add(TabInfo.of(t));
        }

        // Search tabs first, then original order preserved.
        this.tabs.sort((a, b) -> Boolean.compare(b.search(), a.search()));
    }

    public List<TabInfo> tabs() {
        // Returns the live list, which the next rebuild clears and refills.
        return this.tabs;
    }

    public int size() {
        return this.tabs.size();
    }

    public TabInfo get(int index) {
        // An out-of-range index gives null rather than an exception.
        return (index < 0 || index >= this.tabs.size()) ? null : this.tabs.get(index);
    }

    /**
     * Resolve the item stacks for a tab, optionally filtered by a search string
     * (matches the item display name and registry id, case-insensitive). Reads
     * {@code tab.m_260957_()}, which {@link #rebuild} populated.
     */
    public List<ItemStack> itemsOf(TabInfo info, String query) {
        List<ItemStack> out = new ArrayList<>();

        if (info == null) {
            return out;
        }

        // The query is trimmed and lower-cased; a null or blank query keeps every non-empty stack.
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);

        for (ItemStack stack : info.tab().m_260957_()) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }

            if (q.isEmpty() || matches(stack, q)) {
                out.add(stack);
            }
        }

        return out;
    }

    private static boolean matches(ItemStack stack, String q) {
        // Locale.ROOT keeps case folding independent of the system language.
        if (stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(q)) {
            return true;
        }

        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());

        // Registry ids are lower-case, so the lower-cased query compares directly against either
        // the namespace or the path.
        return key != null && (key.m_135815_().contains(q) || key.m_135827_().contains(q));
    }
}
