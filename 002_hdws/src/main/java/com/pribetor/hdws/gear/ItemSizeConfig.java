/*
 * Maps item registry ids to a width-by-height size read from gear_item_sizes.json in the config
 * directory. load() writes a small default file when none exists, then parses it as id → int array
 * into the in-memory map that getSize reads. getSize finds nothing until load has run.
 */
package com.pribetor.hdws.gear;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

public class ItemSizeConfig {

    public record Size(int width, int height) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("gear_item_sizes.json").toFile();

    /**
     * Filled only by load; getSize returns null for any id that is not in it.
     */
    private static final Map<ResourceLocation, Size> SIZE_MAP = new HashMap<>();

    public static void load() {
        SIZE_MAP.clear();
        
        if (!CONFIG_FILE.exists()) {
            // If writing this file fails, the read below throws, and the catch adds the
            // zone_storage fallback.
            createDefaultConfig();
        }

        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            Type type = new TypeToken<Map<String, int[]>>() {}.getType();
            Map<String, int[]> rawMap = GSON.fromJson(reader, type);
            
            if (rawMap != null) {
                for (Map.Entry<String, int[]> entry : rawMap.entrySet()) {
                    int[] dim = entry.getValue();
                    // Entries with a null array or one shorter than two are skipped. Elements past
                    // the second are ignored, so [2, 3, 9] gives 2×3.
                    if (dim != null && dim.length >= 2) {
                        ResourceLocation loc = ResourceLocation.m_135820_(entry.getKey());
                        // Keys that yield a null location are skipped and not stored.
                        if (loc != null) {
                            SIZE_MAP.put(loc, new Size(dim[0], dim[1]));
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to load gear item sizes config!");
            e.printStackTrace();
            // Hardcoded fallback for zone_storage when the file cannot be read
            ResourceLocation zoneStorageId = ResourceLocation.m_135820_("hdws:zone_storage");
            if (zoneStorageId != null) {
                // putIfAbsent keeps a zone_storage size that was read before the failure. Other
                // entries parsed before the exception also stay in the map.
                SIZE_MAP.putIfAbsent(zoneStorageId, new Size(3, 3));
            }
        }
    }

    private static void createDefaultConfig() {
        try {
            File parentDir = CONFIG_FILE.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // A HashMap, so the written file lists these four entries in no fixed order.
            Map<String, int[]> defaults = new HashMap<>();
            defaults.put("minecraft:netherite_chestplate", new int[]{2, 2});
            defaults.put("minecraft:bow", new int[]{1, 2});
            defaults.put("parcool:stamina_bottle", new int[]{1, 1});
            defaults.put("hdws:zone_storage", new int[]{3, 3});

            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(defaults, writer);
            }
        } catch (Exception e) {
            System.err.println("Failed to create default gear item sizes config!");
            e.printStackTrace();
        }
    }

    public static Size getSize(ResourceLocation id) {
        return SIZE_MAP.get(id);
    }
}
