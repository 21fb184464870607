// Stand-in for Minecraft's CreativeModeTabs: the creative tab list (a search tab over every registered item).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class CreativeModeTabs {
    private static final List<CreativeModeTab> TABS = new ArrayList<>(List.of(
            new CreativeModeTab(Component.m_237115_("itemGroup.search"), CreativeModeTab.Type.SEARCH,
                    () -> new ItemStack(Items.f_41852_), CreativeModeTabs::allItems)));

    private CreativeModeTabs() {}

    private static List<ItemStack> allItems() {
        List<ItemStack> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item != Items.f_41852_) out.add(new ItemStack(item));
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
