// Stand-in for Minecraft's CreativeModeTabs: the creative tab list (a search tab over every item, then the tabs mods add).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class CreativeModeTabs {
    private static final List<CreativeModeTab> TABS = new ArrayList<>(List.of(
            new CreativeModeTab(Component.m_237115_("itemGroup.search"), CreativeModeTab.Type.SEARCH,
                    () -> new ItemStack(Items.f_41852_), CreativeModeTabs::allItems)));
    private static final List<Supplier<List<ItemStack>>> CATEGORY_CONTENTS = new ArrayList<>();

    private CreativeModeTabs() {}

    /** Adds a category tab after the others (as a mod's registered tab would be); its items are made anew at each rebuild. */
    public static void register(Component title, ItemStack icon, Supplier<List<ItemStack>> contents) {
        TABS.add(new CreativeModeTab(title, CreativeModeTab.Type.CATEGORY, () -> icon, contents));
        CATEGORY_CONTENTS.add(contents);
    }

    /** What the category tabs list, then every other registered item once. */
    private static List<ItemStack> allItems() {
        List<ItemStack> out = new ArrayList<>();
        Set<Item> listed = new HashSet<>();
        for (Supplier<List<ItemStack>> c : CATEGORY_CONTENTS) {
            for (ItemStack s : c.get()) {
                out.add(s);
                listed.add(s.m_41720_());
            }
        }
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item != Items.f_41852_ && !listed.contains(item)) out.add(new ItemStack(item));
        }
        return out;
    }

    public static List<CreativeModeTab> m_257478_() {
        return TABS;
    }

    /** Rebuilds every tab's contents; the feature flags and registry access are not modelled. */
    public static boolean m_269226_(Object enabledFeatures, boolean hasPermissions, Object registries) {
        for (CreativeModeTab tab : TABS) tab.buildContents();
        return true;
    }
}
