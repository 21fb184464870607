/*
 * Stores named crate presets as properties of one JSON object in crate_presets.json. Each preset
 * holds its respawn time, item-count range, search slowdown, signal settings and item templates.
 * Every call reads the file anew. save reads the object, adds or overwrites one key and writes the
 * whole object back, so the other presets are kept. Reading is lenient: missing fields fall back
 * to CrateConstants defaults, and broken templates or quantity entries are dropped one at a time
 * rather than failing the preset. Item stacks pass through LargeStackCodec and are kept as tag
 * strings.
 */
package com.pribetor.hdws.crate;

import com.pribetor.hdws.config.HdwsConfig;
import com.pribetor.hdws.rarity.Rarity;
import com.pribetor.hdws.util.LargeStackCodec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * Именованные пресеты ящиков, хранятся в {@code crate_presets.json}.
 */
public final class CratePresetStore {
    private CratePresetStore() {}

    private static final String FILE = "crate_presets.json";
    /** Сколько вариантов количества читается на один шаблон. */
    private static final int MAX_QUANTITY_ENTRIES = 32;

    /** Шаблон: предмет + шанс + редкость + варианты количества. */
    public record Tpl(ItemStack stack, float chance, Rarity rarity, List<LootQuantityChance> quantities) {
        /**
         * Builds a template with no quantity variants.
         */
        public Tpl(ItemStack stack, float chance, Rarity rarity) { this(stack, chance, rarity, List.of()); }

        /**
         * List.copyOf gives an unmodifiable list, so later changes to the caller's list do not
         * reach the record; it throws on a null list or null elements.
         */
        public Tpl { quantities = List.copyOf(quantities); }
    }

    /** Пресет: время респавна, число предметов, замедление поиска, шаблоны и сигнал. */
    public record Preset(int respawnSec, int minItems, int maxItems, Rarity searchSlowdownFrom,
                         int searchSlowdownStepTicks, List<Tpl> templates, boolean signalEnabled, int signalSeconds) {
        public Preset(int respawnSec, int minItems, int maxItems, Rarity searchSlowdownFrom,
                      int searchSlowdownStepTicks, List<Tpl> templates) {
            // Old-style presets get the signal off and DEFAULT_SIGNAL_SECONDS.
            this(respawnSec, minItems, maxItems, searchSlowdownFrom, searchSlowdownStepTicks, templates, false, CrateConstants.DEFAULT_SIGNAL_SECONDS);
        }
    }

    /** Отсортированные имена пресетов. */
    public static Set<String> names() {
        // The root object's keys are the preset names, and the TreeSet returns them in natural
        // string order. A null read gives an empty set.
        JsonObject root = HdwsConfig.readJson(FILE);
        if (root == null) return Set.of();
        return new TreeSet<>(root.keySet());
    }

    /** Пресет {@code name}, или {@code null} если его нет. */
    public static Preset get(String name) {
        JsonObject root = HdwsConfig.readJson(FILE);
        if (root == null) return null;
        // When the lookup gives null, the preset is reported as missing.
        JsonObject o = HdwsConfig.jsonObject(root, name);
        return o == null ? null : fromJson(o);
    }

    /** Сохранить/перезаписать {@code name}. */
    public static void save(String name, Preset p) {
        JsonObject root = HdwsConfig.readJson(FILE);
        // A file that is there but cannot be read is kept, so its other presets are not lost.
        if (root == null && Files.isRegularFile(HdwsConfig.file(FILE))) return;
        // Only a file that does not exist starts from an empty object.
        if (root == null) root = new JsonObject();
        // JsonObject.add replaces any existing value under the same name, which is how a preset
        // gets overwritten.
        root.add(name, toJson(p));
        HdwsConfig.writeJson(FILE, root);
    }

    private static JsonObject toJson(Preset p) {
        JsonObject o = new JsonObject();
        o.addProperty("respawnSec", p.respawnSec());
        o.addProperty("minItems", p.minItems());
        o.addProperty("maxItems", p.maxItems());
        o.addProperty("searchSlowdownFrom", p.searchSlowdownFrom().name());
        o.addProperty("searchSlowdownStepTicks", p.searchSlowdownStepTicks());
        o.addProperty("signalEnabled", p.signalEnabled());
        o.addProperty("signalSeconds", p.signalSeconds());
        JsonArray arr = new JsonArray();
        for (Tpl t : p.templates()) {
            JsonObject to = new JsonObject();
            // The stack is written with LargeStackCodec and kept as the tag's string form, which
            // fromJson parses back with TagParser and LargeStackCodec.load.
            to.addProperty("item", LargeStackCodec.save(t.stack()).m_7916_());
            to.addProperty("chance", t.chance());
            to.addProperty("rarity", t.rarity().name());
            JsonArray q = new JsonArray();
            for (LootQuantityChance e : t.quantities()) {
                JsonObject qo = new JsonObject();
                qo.addProperty("count", e.count());
                qo.addProperty("chance", e.chance());
                q.add(qo);
            }
            to.add("quantities", q);
            arr.add(to);
        }
        o.add("templates", arr);
        return o;
    }

    private static Preset fromJson(JsonObject o) {
        // Scalar fields that are absent fall back to the CrateConstants defaults.
        int respawn = HdwsConfig.jsonInt(o, "respawnSec", CrateConstants.DEFAULT_RESPAWN_SEC);
        int min = HdwsConfig.jsonInt(o, "minItems", CrateConstants.DEFAULT_MIN_ITEMS);
        int max = HdwsConfig.jsonInt(o, "maxItems", CrateConstants.DEFAULT_MAX_ITEMS);
        // searchSlowdownFrom is stored by enum name; when the key is absent, the default's name
        // goes to Rarity.parse.
        Rarity slowdownFrom = Rarity.parse(o.has("searchSlowdownFrom")
                ? o.get("searchSlowdownFrom").getAsString()
                : CrateConstants.DEFAULT_SEARCH_SLOWDOWN_FROM.name());
        int slowdownStepTicks = o.has("searchSlowdownStepTicks")
                ? o.get("searchSlowdownStepTicks").getAsInt()
                : CrateConstants.DEFAULT_SEARCH_SLOWDOWN_STEP_TICKS;
        List<Tpl> list = new ArrayList<>();
        // Templates are read only when the key holds an array, and elements that are not objects
        // are skipped.
        if (o.get("templates") != null && o.get("templates").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("templates")) {
                if (!el.isJsonObject()) continue;
                JsonObject to = el.getAsJsonObject();
                try {
                    // A failure reading the item, chance or rarity throws into the outer catch and
                    // drops only this template.
                    ItemStack st = LargeStackCodec.load(TagParser.m_129359_(to.get("item").getAsString()));
                    float ch = to.has("chance") ? to.get("chance").getAsFloat() : CrateConstants.DEFAULT_CHANCE;
                    Rarity r = Rarity.parse(to.has("rarity") ? to.get("rarity").getAsString() : null);
                    List<LootQuantityChance> quantities = new ArrayList<>();
                    if (to.has("quantities") && to.get("quantities").isJsonArray()) {
                        for (JsonElement value : to.getAsJsonArray("quantities")) {
                            // Reading stops once MAX_QUANTITY_ENTRIES entries have been kept;
                            // broken entries do not count, because they never reach the list.
                            if (quantities.size() >= MAX_QUANTITY_ENTRIES) break;
                            try {
                                JsonObject q = value.getAsJsonObject();
                                quantities.add(new LootQuantityChance(
                                        q.get("count").getAsInt(), q.get("chance").getAsDouble()));
                            } catch (RuntimeException ignored) {
                                // битая запись количества пропускается
                            }
                        }
                    }
                    if (!st.m_41619_()) {
                        // The quantity variants are kept only if LootQuantityChance.valid accepts
                        // the whole list; otherwise the template keeps its item with no variants.
                        // Stacks that load as empty are not added.
                        list.add(new Tpl(st, ch, r, LootQuantityChance.valid(quantities) ? quantities : List.of()));
                    }
                } catch (Exception ignored) {
                    // битый шаблон пропускается, остальные остаются
                }
            }
        }
        // signalEnabled is false when absent, and signalSeconds falls back to
        // DEFAULT_SIGNAL_SECONDS.
        return new Preset(respawn, min, max, slowdownFrom, slowdownStepTicks, list,
                o.has("signalEnabled") && o.get("signalEnabled").getAsBoolean(),
                HdwsConfig.jsonInt(o, "signalSeconds", CrateConstants.DEFAULT_SIGNAL_SECONDS));
    }

}
