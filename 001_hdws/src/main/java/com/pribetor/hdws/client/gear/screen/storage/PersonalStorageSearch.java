package com.pribetor.hdws.client.gear.screen.storage;

import com.pribetor.hdws.client.storage.ClientPersonalStorageData;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves a personal-storage search query to stored entries in the accessible
 * tabs. Matches the item's display name and its registry id, and sorts the
 * results by tab, then row, then column.
 */
public final class PersonalStorageSearch {
    private PersonalStorageSearch() {}

    public static List<ClientPersonalStorageData.Entry> find(List<ClientPersonalStorageData.Entry> items,
                                                             String query,
                                                             IntPredicate accessible) {
        // Trimmed and lowercased with the root locale so matching does not depend on the user's
        // locale.
        String needle = query.strip().toLowerCase(Locale.ROOT);
        // A blank query returns no results, not every item.
        if (needle.isEmpty()) return List.of();
        return items.stream()
                .filter(e -> !e.stack.m_41619_() && accessible.test(e.tab))
                .filter(e -> {
                    if (e.stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(needle)) return true;
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(e.stack.m_41720_());
                    // The registry id string is compared without lowercasing, so "stone" matches
                    // an id such as "minecraft:stone".
                    return id != null && id.toString().contains(needle);
                })
                .sorted(Comparator
                        .comparingInt((ClientPersonalStorageData.Entry e) -> e.tab)
                        .thenComparingInt(e -> e.y)
                        .thenComparingInt(e -> e.x))
                .toList();
    }
}
