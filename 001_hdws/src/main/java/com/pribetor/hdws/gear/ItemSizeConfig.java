/*
 * Loads a table of item footprints (width and height in grid cells) from a JSON config file and
 * answers lookups by item id. When the file is missing, load writes the built-in defaults out as
 * the file and then parses it like any other. Parsed entries are merged with the built-in
 * defaults, with file entries taking priority, and the result is published as an immutable
 * snapshot. getSize reads that snapshot, falling back to a generic vanilla entry for tools and
 * some armor.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.config.HdwsConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ItemSizeConfig {
    public record Size(int width, int height) {}
    public static final String FILE = "gear_item_sizes.json";

    /**
     * Replaced as a whole by load, never mutated, so getSize readers on other threads see either
     * the old or the new table complete.
     */
    private static volatile Map<ResourceLocation, Size> sizes = Map.of();
    public static void load() {
        JsonObject src = HdwsConfig.readJson(FILE);
        // A null result means there is no file, so the defaults are serialized as id -> [width,
        // height] arrays and saved.
        if (src == null) {
            src = new JsonObject();
            for (var e : BUILT_IN_DEFAULTS.entrySet()) {
                JsonArray dimensions = new JsonArray();
                dimensions.add(e.getValue()[0]); dimensions.add(e.getValue()[1]);
                src.add(e.getKey(), dimensions);
            }
            HdwsConfig.writeJson(FILE, src);
        }
        // Built in a scratch map and assigned only at the end, so any entry that throws leaves the
        // previous table in place.
        Map<ResourceLocation, Size> next = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : src.entrySet()) {
            ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
            if (id == null) throw new IllegalArgumentException("Invalid item id: " + entry.getKey());
            JsonArray dim = entry.getValue().getAsJsonArray();
            // Each value must be exactly a two-element array; [2] or [2,2,1] is rejected.
            if (dim.size() != 2) throw new IllegalArgumentException("Expected [width, height]: " + id);
            int w = HdwsConfig.jsonInteger(dim.get(0));
            int h = HdwsConfig.jsonInteger(dim.get(1));
            validateSize(w, h); next.put(id, new Size(w, h));
        }
        // Built-in entries fill in anything the config file leaves out
        for (var e : BUILT_IN_DEFAULTS.entrySet()) { int[] dim = e.getValue();
            // putIfAbsent keeps a file value, so a file entry such as "minecraft:bow": [2,3]
            // overrides the built-in 1x2.
            next.putIfAbsent(new ResourceLocation(e.getKey()), new Size(dim[0], dim[1])); }
        sizes = Map.copyOf(next);
    }
    public static void validateSize(int width, int height) {
        // Both bounds are inclusive: 1x1 and 16x16 pass, while 0x3 or 17x1 throw.
        if (width < 1 || height < 1 || width > 16 || height > 16)
            throw new IllegalArgumentException("Item dimensions must be 1..16: " + width + "x" + height);
    }
    public static Size getSize(ResourceLocation id) {
        if (id == null) return null;
        // Read once so the exact lookup and the fallback use the same snapshot even if load runs
        // concurrently.
        Map<ResourceLocation, Size> current = sizes;
        Size exact = current.get(id);
        if (exact != null) return exact;
        // Vanilla tools and armor fall back to a generic entry by path suffix
        if ("minecraft".equals(id.m_135827_())) {
            String path = id.m_135815_();
            String generic = null;
            // For example, minecraft:diamond_pickaxe with no entry of its own resolves to
            // minecraft:pickaxe, 1x1 by default; leggings and chestplates have no generic
            // fallback.
            if (path.endsWith("_pickaxe")) generic = "minecraft:pickaxe";
            else if (path.endsWith("_axe")) generic = "minecraft:axe";
            else if (path.endsWith("_shovel")) generic = "minecraft:shovel";
            else if (path.endsWith("_hoe")) generic = "minecraft:hoe";
            else if (path.endsWith("_sword")) generic = "minecraft:sword";
            else if (path.endsWith("_helmet")) generic = "minecraft:helmet";
            else if (path.endsWith("_boots")) generic = "minecraft:boots";
            if (generic != null) { ResourceLocation genericId = ResourceLocation.m_135820_(generic); if (genericId != null) return current.get(genericId); }
        }
        // Null means no size is configured; callers must handle it.
        return null;
    }
    /**
     * Insertion order is kept, so a generated file lists entries in the order given below.
     */
    private static final Map<String, int[]> BUILT_IN_DEFAULTS = new LinkedHashMap<>();
    static {
        BUILT_IN_DEFAULTS.put("hdws:zone_storage", new int[]{3,3});
        BUILT_IN_DEFAULTS.put("zerocontact:backpack_6sh118", new int[]{3,3});
        BUILT_IN_DEFAULTS.put("zerocontact:plate_steel", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("zerocontact:plate_cult_locust", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("zerocontact:plate_ballistic_convoy", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("zerocontact:plate_slime", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("zerocontact:armor_6b43", new int[]{3,2});
        BUILT_IN_DEFAULTS.put("zerocontact:armband", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("zerocontact:cap_boss", new int[]{1,2});
        BUILT_IN_DEFAULTS.put("zerocontact:cap_cyan", new int[]{1,2});
        BUILT_IN_DEFAULTS.put("minecraft:boots", new int[]{1,2});
        BUILT_IN_DEFAULTS.put("minecraft:helmet", new int[]{1,2});
        BUILT_IN_DEFAULTS.put("minecraft:sword", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("minecraft:axe", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("minecraft:pickaxe", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("minecraft:shovel", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("minecraft:hoe", new int[]{1,1});
        BUILT_IN_DEFAULTS.put("minecraft:netherite_chestplate", new int[]{2,2});
        BUILT_IN_DEFAULTS.put("minecraft:bow", new int[]{1,2});
    }

}
