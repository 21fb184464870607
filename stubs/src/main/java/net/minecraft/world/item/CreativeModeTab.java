// Stand-in for Minecraft's CreativeModeTab: a titled creative tab whose contents are rebuilt from a generator.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Type type;
    private final Supplier<ItemStack> icon;
    private final Supplier<? extends Collection<ItemStack>> generator;
    private List<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(Component displayName, Type type, Supplier<ItemStack> icon,
                           Supplier<? extends Collection<ItemStack>> generator) {
        this.displayName = displayName;
        this.type = type;
        this.icon = icon;
        this.generator = generator;
    }

    public Component m_40786_() {
        return displayName;
    }

    /**
     * Minecraft builds the icon once and returns that same stack afterwards; this stub calls the
     * supplier on every request.
     */
    public ItemStack m_40787_() {
        return icon.get();
    }

    public Type m_257962_() {
        return type;
    }

    public boolean hasSearchBar() {
        return type == Type.SEARCH;
    }

    public Collection<ItemStack> m_260957_() {
        return displayItems;
    }

    public void buildContents() {
        displayItems = new ArrayList<>(generator.get());
    }

    public enum Type {
        CATEGORY, INVENTORY, HOTBAR, SEARCH
    }
}
