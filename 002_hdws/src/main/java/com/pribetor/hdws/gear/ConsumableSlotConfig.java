/*
 * Decides whether an item stack may go in the consumable slot, using a JSON whitelist kept in the
 * Forge config directory plus fixed built-in rules. The file is written with defaults if it does
 * not exist, read once into a shared entry list, and reread on each explicit load(). isAllowed()
 * loads the list lazily, then checks the path blacklist and finally both whitelists.
 */
package com.pribetor.hdws.gear;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConsumableSlotConfig {
    // Built-in whitelist entries, always applied regardless of the config file.
    private static final List<String> BUILT_IN = List.of("lrtactical:consumable");

    // Built-in path-substring blacklist: any item whose registry path
    // contains one of these substrings is rejected. Keeps thrown-combat
    // items out of the consumable slot.
    private static final List<String> BUILT_IN_BLACKLIST_PATHS = List.of(
        "throwable", "grenade", "molotov", "c4", "claymore"
    );

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = FMLPaths.CONFIGDIR.get()
        .resolve("consumable_slot.json").toFile();
    /**
     * Whitelist entries from the file's "whitelist" key, replaced in full by each load().
     */
    private static final List<String> ENTRIES = new ArrayList<>();
    /**
     * Set even when reading fails, so a broken file is not retried on every check.
     */
    private static boolean loaded = false;

    public static void load() {
        ENTRIES.clear();
        // A missing file gets the default contents before it is read, so the first load already
        // sees them.
        if (!CONFIG_FILE.exists()) createDefault();
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            Type type = new TypeToken<Map<String, List<String>>>(){}.getType();
            Map<String, List<String>> raw = GSON.fromJson(reader, type);
            // A file without a "whitelist" key, or one holding JSON null, leaves the list empty.
            if (raw != null && raw.get("whitelist") != null) {
                ENTRIES.addAll(raw.get("whitelist"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loaded = true;
    }

    private static void createDefault() {
        // Default whitelist namespaces, matched by item namespace (see matches()).
        try {
            Map<String, List<String>> data = new HashMap<>();
            data.put("whitelist", List.of("zerocontact", "minecraft"));
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAllowed(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (!loaded) load();

        // Path-substring blacklist is checked first so neither the built-in
        // rule nor an `ENTRIES` match can admit a blacklisted item.
        var id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String path = id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        for (String bad : BUILT_IN_BLACKLIST_PATHS) {
            // Plain substring test on the path only, so any path containing "c4" anywhere is also
            // rejected.
            if (path.contains(bad)) return false;
        }

        // Built-in entries match even when the file's list is empty or failed to load.
        if (matches(stack, BUILT_IN)) return true;
        return matches(stack, ENTRIES);
    }

    private static boolean matches(ItemStack stack, List<String> entries) {
        // Returns early so an empty list never looks up the registry id.
        if (entries.isEmpty()) return false;
        var id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String ns = id.m_135827_().toLowerCase(java.util.Locale.ROOT);
        String full = id.toString().toLowerCase(java.util.Locale.ROOT);
        String name;
        try {
            name = stack.m_41786_().getString().toLowerCase(java.util.Locale.ROOT);
        } catch (Exception e) {
            // If the name can't be read, the name is empty, which fails every entry that has a
            // name part.
            name = "";
        }
        for (String raw : entries) {
            if (raw == null) continue;
            String e = raw.toLowerCase(java.util.Locale.ROOT).trim();
            if (e.isEmpty()) continue;
            // Entry form is item[#name]. For example, "minecraft:apple#golden snack" needs the
            // full id minecraft:apple and the name "golden snack". "#golden snack" accepts that
            // name on any item.
            int hash = e.indexOf('#');
            String itemPart = (hash >= 0) ? e.substring(0, hash).trim() : e;
            String namePart = (hash >= 0) ? e.substring(hash + 1).trim() : null;
            // An item part matches either a whole namespace such as "minecraft" or an exact full
            // id. Partial paths never match.
            boolean itemOk = itemPart.isEmpty()
                || itemPart.equals(ns)
                || itemPart.equals(full);
            boolean nameOk = (namePart == null)
                || (!name.isEmpty() && name.equals(namePart));
            if (itemOk && nameOk) return true;
        }
        return false;
    }

}
