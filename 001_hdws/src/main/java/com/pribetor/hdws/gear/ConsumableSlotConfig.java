package com.pribetor.hdws.gear;

import com.pribetor.hdws.config.HdwsConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Policy for the {@code consumable} slot: which items may be worn there.
 *
 * Items whose path contains a blacklisted fragment are always refused; the built-in entry is
 * always allowed.
 *
 * Admin whitelist ({@code consumable_slot.json}): entries of {@code namespace} (whole namespace),
 * {@code namespace:path} (one item), optionally followed by {@code #display_name}
 * (case-insensitive, requires that display name).
 */
public class ConsumableSlotConfig {

    /** Always-allowed entry. */
    private static final List<String> BUILT_IN = List.of("lrtactical:consumable");

    /** Item path fragments that are never allowed. */
    private static final List<String> BUILT_IN_BLACKLIST_PATHS =
            List.of("throwable", "grenade", "molotov", "c4", "claymore");

    public static final String FILE = "consumable_slot.json";

    /**
     * These defaults apply until load() runs. The field is volatile and is replaced by an
     * immutable copy, so readers always see a whole list.
     */
    private static volatile List<String> entries = List.of("zerocontact", "minecraft");

    /** Loads the whitelist, writing a default file if none exists. */
    public static void load() {
        JsonObject root = HdwsConfig.readJson(FILE);
        // The default file is written only when readJson returns null; an existing file is never
        // overwritten.
        if (root == null) {
            root = new JsonObject();
            JsonArray whitelist = new JsonArray();
            whitelist.add("zerocontact");
            whitelist.add("minecraft");
            root.add("whitelist", whitelist);
            HdwsConfig.writeJson(FILE, root);
        }
        entries = List.copyOf(HdwsConfig.jsonStringList(root, "whitelist"));
    }

    public static boolean isAllowed(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        // The blacklist is a substring test and is checked before any whitelist, so it wins over
        // both lists. For example "c4" refuses any path that contains "c4".
        for (String bad : BUILT_IN_BLACKLIST_PATHS) {
            if (path.contains(bad)) return false;
        }
        if (matches(stack, BUILT_IN)) return true;
        return matches(stack, entries);
    }

    private static boolean matches(ItemStack stack, List<String> entries) {
        if (entries.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String ns = id.m_135827_().toLowerCase(Locale.ROOT);
        String full = id.toString().toLowerCase(Locale.ROOT);
        String name;
        // If the display name cannot be read, the stack is treated as having no name, so entries
        // with a name part cannot match it.
        try {
            name = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            name = "";
        }
        for (String raw : entries) {
            if (raw == null) continue;
            String e = raw.toLowerCase(Locale.ROOT).trim();
            if (e.isEmpty()) continue;
            // Example: "minecraft:potion#Healing" gives itemPart "minecraft:potion" and namePart
            // "healing". "#healing" alone gives an empty itemPart, which accepts any item with
            // that name.
            int hash = e.indexOf('#');
            String itemPart = hash >= 0 ? e.substring(0, hash).trim() : e;
            String namePart = hash >= 0 ? e.substring(hash + 1).trim() : null;
            // Item half: whole-namespace, full-id, or name-only ("#name" with no item).
            boolean itemOk = itemPart.isEmpty() || itemPart.equals(ns) || itemPart.equals(full);
            // An empty display name never satisfies a name part, even an empty one such as
            // "minecraft#".
            boolean nameOk = namePart == null || (!name.isEmpty() && name.equals(namePart));
            if (itemOk && nameOk) return true;
        }
        return false;
    }
}
