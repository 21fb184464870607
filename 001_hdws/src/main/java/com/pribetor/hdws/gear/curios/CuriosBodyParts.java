/*
 * Maps a Curios slot identifier to one of four body parts. It first tries an exact-match table,
 * then keyword patterns on the bare name. Anything unmatched falls back to CHEST. load() merges
 * entries from a JSON config file into that table. If the file is missing, load() writes the
 * current table out as the default file instead.
 */
package com.pribetor.hdws.gear.curios;

import com.pribetor.hdws.config.HdwsConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CuriosBodyParts {
    public enum Part { HEAD, CHEST, LEGS, FEET }
    /**
     * Insertion order is kept so the generated default file lists entries in the order they are
     * put here.
     */
    private static final Map<String, Part> overrides = new LinkedHashMap<>();
    static {
        overrides.put("head", Part.HEAD);
        for (String type : new String[] {
                "back", "body", "bracelet", "charm", "curio", "hands", "necklace",
                "ring", "rigs", "front_plate", "back_plate"
        }) overrides.put(type, Part.CHEST);
        overrides.put("belt", Part.LEGS);
    }
    private CuriosBodyParts() {}
    /**
     * The raw identifier is tried first, so config keys that include a namespace or capitals can
     * still match exactly. Example: "mod:night_vision_goggles" finds no override, misses the feet
     * and legs patterns, and starts with "night_vision", so it maps to HEAD.
     */
    public static Part category(String identifier) {
        Part exact = overrides.get(identifier);
        if (exact != null) return exact;
        // Without a ':', indexOf gives -1, so the whole identifier is kept.
        String name = identifier.substring(identifier.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        exact = overrides.get(name);
        if (exact != null) return exact;
        // Feet patterns are checked before legs and head, so "ankle_holster" maps to FEET, not
        // LEGS.
        if (name.matches(".*(foot|feet|boot|shoe|sock|ankle).*")) return Part.FEET;
        if (name.matches(".*(pants|trouser|legwear|thigh|waist|belt|holster).*")
                || name.matches("(^|.*[_/.-])legs?($|[_/.-].*)")) return Part.LEGS;
        // Keywords must start the name or follow a separator. "gear" contains "ear" but maps to
        // CHEST.
        if (name.matches("(^|.*[_/.-])(head|face|eye|goggle|mask|helmet|hat|ear|respirator|night_vision).*"))
            return Part.HEAD;
        return Part.CHEST;
    }
    public static void load() {
        Path file = HdwsConfig.file("curios_body_parts.json");
        try {
            // On first run the built-in table is written out and returned from, without reading
            // anything back.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                LinkedHashMap<String, String> defaults = new LinkedHashMap<>();
                overrides.forEach((type, part) -> defaults.put(type, part.name().toLowerCase(Locale.ROOT)));
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(defaults));
                return;
            }
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                try {
                    // File entries add to or replace built-in keys in place, and nothing is reset,
                    // so a second load() keeps earlier entries.
                    overrides.put(entry.getKey(),
                            Part.valueOf(entry.getValue().getAsString().toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ex) {
                    HdwsConfig.LOGGER.warn("Invalid Curios body part: {}", entry);
                }
            }
        } catch (Exception ex) {
            HdwsConfig.LOGGER.warn("Cannot read {}: {}", file, ex.toString());
        }
    }
}
