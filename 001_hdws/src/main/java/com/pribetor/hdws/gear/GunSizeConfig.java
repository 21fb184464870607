/*
 * Maintains two tables of inventory grid sizes for guns: one row per namespaced gun id holding
 * width, height and category, kept in gun_sizes.json, and fallback sizes per namespace and
 * category, kept in gun_size_defaults.json. load() reads the defaults first and then the gun
 * table. When a file reads as null, it first writes starter content built from the row arrays
 * below. Each table is published only after every row passes validation. get and getCategory only
 * read the loaded table, while compute and syncFromTaCZ derive new rows through buildFor.
 * syncFromTaCZ adds rows for TaCZ guns that are not yet listed and saves the file.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.config.HdwsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Единая база размеров оружия.
 */
public class GunSizeConfig {

    /**
     * Width and height are grid cells; category is an upper-case label such as RIFLE or PISTOL.
     */
    public record Entry(int width, int height, String category) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String FILE = "gun_sizes.json";
    public static final String DEFAULTS_FILE = "gun_size_defaults.json";

    /**
     * Never mutated in place: load and syncFromTaCZ swap in a whole immutable map, so readers on
     * other threads see either the old table or the new one, never a half-built one.
     */
    private static volatile Map<String, Entry> entries = Map.of();
    /**
     * Last-resort sizes used by defaultsFor when a namespace has no usable row; also copied into
     * the starter defaults file for tacz.
     */
    private static final Map<String, int[]> CATEGORY_DEFAULTS = Map.of(
            "RIFLE", new int[]{5, 2}, "SMG", new int[]{4, 2}, "SNIPER", new int[]{6, 2},
            "SHOTGUN", new int[]{5, 2}, "MG", new int[]{6, 2}, "PISTOL", new int[]{2, 1},
            "RPG", new int[]{7, 2}, "SPECIAL", new int[]{6, 3}
    );
    /**
     * Namespace to category-key to {width, height}; keys are upper-cased at load so they match the
     * upper-cased TaCZ type in buildFor. Empty until load runs.
     */
    private static volatile Map<String, Map<String, int[]>> namespaceDefaults = Map.of();

    // Начальные размеры: {путь, ширина, высота, категория}.
    private static final String[][] RIFLES = {{"ak47","5","2","RIFLE"},{"aug","4","2","RIFLE"},{"fn_fal","5","2","RIFLE"},{"g36k","5","2","RIFLE"},{"hk416d","5","2","RIFLE"},{"hk_g3","5","2","RIFLE"},{"m4a1","5","2","RIFLE"},{"m16a1","5","2","RIFLE"},{"m16a4","5","2","RIFLE"},{"qbz_85","5","2","RIFLE"},{"qbz_191","4","2","RIFLE"},{"qbz_95","5","2","RIFLE"},{"type_81","5","2","RIFLE"},{"tupe_81","5","2","RIFLE"},{"sacrl","5","2","RIFLE"},{"scar_l","5","2","RIFLE"},{"scar_h","5","2","RIFLE"},{"spr15hb","6","2","RIFLE"}};
    private static final String[][] SMGS    = {{"ump45","4","2","SMG"},{"vector45","4","2","SMG"},{"hk_mp5a5","3","2","SMG"},{"uzi","3","2","SMG"},{"p90","4","2","SMG"}};
    private static final String[][] SNIPERS = {{"m700","6","2","SNIPER"},{"sks_tactical","5","2","SNIPER"},{"springfield1873","6","2","SNIPER"},{"ai_awp","6","2","SNIPER"},{"kar98","6","2","SNIPER"},{"m95","7","2","SNIPER"},{"m107","6","3","SNIPER"},{"mk14","6","2","SNIPER"}};
    private static final String[][] MGS     = {{"fn_evolys","6","2","MG"},{"m249","6","2","MG"},{"rpk","5","2","MG"}};
    private static final String[][] SHOTGUNS= {{"m870","6","2","SHOTGUN"},{"saiga_12","5","2","SHOTGUN"},{"db_short","3","1","SHOTGUN"},{"db_long","7","2","SHOTGUN"},{"spas_12","5","2","SHOTGUN"},{"aa12","5","2","SHOTGUN"},{"m1014","6","2","SHOTGUN"}};
    private static final String[][] PISTOLS = {{"g17","2","1","PISTOL"},{"glock_17","2","1","PISTOL"},{"deagle","2","1","PISTOL"},{"deagle_gold","2","1","PISTOL"},{"deagle_golden","2","1","PISTOL"},{"deagle_chrome","2","1","PISTOL"},{"mp443","2","1","PISTOL"},{"m1911","2","1","PISTOL"},{"m9a4","2","1","PISTOL"},{"cz75","2","1","PISTOL"},{"p320","2","1","PISTOL"},{"hk_mk23","2","1","PISTOL"},{"taurus943","1","1","PISTOL"},{"taurus500","2","1","PISTOL"},{"rhino357","2","1","PISTOL"},{"b93r","2","1","PISTOL"},{"lonetrail","3","1","PISTOL"},{"timeless50","2","1","PISTOL"}};
    private static final String[][] SPECIALS= {{"rpg7","7","2","SPECIAL"},{"m320","3","2","SPECIAL"},{"minigun","7","4","SPECIAL"}};
    /**
     * Same row format as above, written under the gz namespace.
     */
    private static final String[][] GZ_RIFLES = {{"police_m4","5","2","RIFLE"},{"t81s","5","2","RIFLE"},{"m16a2","5","2","RIFLE"},{"military_p416","5","2","RIFLE"},{"lightweight_m4","5","2","RIFLE"},{"black_market_akm","5","2","RIFLE"},{"custom_p416_g3","5","2","RIFLE"},{"arx200_nero","5","2","RIFLE"},{"m4_exotic_t1","5","2","RIFLE"},{"auga3cqc","4","2","RIFLE"},{"t97nsrg3","5","2","RIFLE"},{"lvoa_c","5","2","RIFLE"},{"m4_exotic_t2","5","2","RIFLE"},{"military_ak74","5","2","RIFLE"},{"tactical_t81s","5","2","RIFLE"}};
    private static final String[][] GZ_SMGS = {{"1st_vector45acp","4","2","SMG"},{"pp19_01","4","2","SMG"},{"mp5st","4","2","SMG"},{"tactical_pp19_01","4","2","SMG"},{"enhanced_pp19","4","2","SMG"},{"pp19","4","2","SMG"},{"t5smg","4","2","SMG"},{"aug_9mm","4","2","SMG"},{"navy_mp5n","4","2","SMG"},{"mp5a2","4","2","SMG"}};
    private static final String[][] GZ_SNIPERS = {{"classic_m1a","6","2","SNIPER"},{"black_market_t81sr","6","2","SNIPER"},{"t81sr","6","2","SNIPER"},{"m700_carbon","6","2","SNIPER"}};
    private static final String[][] GZ_SHOTGUNS = {{"tactical_sasg_12k","5","2","SHOTGUN"},{"cargo_terminal","5","2","SHOTGUN"},{"sasg_12","5","2","SHOTGUN"}};
    private static final String[][] GZ_MGS = {{"black_market_rpk74","6","2","MG"},{"t81lmg","6","2","MG"},{"classic_rpk74","6","2","MG"}};
    private static final String[][] GZ_PISTOLS = {{"patriots","3","1","PISTOL"}};
    /**
     * Same row format, written under the daffas_arsenal namespace.
     */
    private static final String[][] DAFFAS_RIFLES = {{"aksopmod","5","2","RIFLE"},{"hk416_sup","5","2","RIFLE"},{"hk417","5","2","RIFLE"},{"hk416","5","2","RIFLE"},{"pegontmc","5","2","RIFLE"},{"southeastmomssecretweapon","5","2","RIFLE"},{"ss1_v5g","4","2","RIFLE"},{"g36c_commando","5","2","RIFLE"},{"gerosa","4","2","RIFLE"},{"pegomc","5","2","RIFLE"},{"g36c","5","2","RIFLE"},{"samula3","2","1","RIFLE"},{"ak47","5","2","RIFLE"},{"ss1_v2","5","2","RIFLE"},{"ss1_v5","4","2","RIFLE"},{"sg550","5","2","RIFLE"},{"sg552","4","2","RIFLE"}};
    private static final String[][] DAFFAS_SMGS = {{"mp5k","4","2","SMG"},{"apacoba9_sup","4","2","SMG"},{"uji","4","2","SMG"},{"pegont","4","2","SMG"},{"makten_single_taktis","3","2","SMG"},{"pego","4","2","SMG"},{"makten_single","3","2","SMG"},{"apacoba9","4","2","SMG"},{"harpa9","4","2","SMG"}};
    private static final String[][] DAFFAS_SNIPERS = {{"ssg69","6","2","SNIPER"},{"southeastmomssecretweapon3","5","2","SNIPER"},{"wawan20002","6","2","SNIPER"},{"ssg69s","6","2","SNIPER"},{"sl8","6","2","SNIPER"},{"wawan2000","6","2","SNIPER"}};
    private static final String[][] DAFFAS_SHOTGUNS = {{"sgputer2","3","2","SHOTGUN"},{"spasi15","6","2","SHOTGUN"},{"sgputer","5","2","SHOTGUN"},{"southeastmomssecretweapon2","5","2","SHOTGUN"}};
    private static final String[][] DAFFAS_MGS = {{"pego762","5","2","MG"},{"g36","6","2","MG"},{"migraine3","6","2","MG"}};
    private static final String[][] DAFFAS_PISTOLS = {{"hk45","2","1","PISTOL"},{"taurus","2","1","PISTOL"},{"hk45_sup","2","1","PISTOL"},{"taurus2","2","1","PISTOL"},{"p99_nohak","2","1","PISTOL"},{"p99_hak","2","1","PISTOL"},{"welrod","2","1","PISTOL"}};
    private static final String[][] DAFFAS_RPG = {{"m79","5","2","SPECIAL"},{"m79sohrt","3","2","SPECIAL"}};

    private static void addEntry(Map<String, Entry> target, String namespace, String[] row) {
        // Builds the key as namespace plus colon plus path. For example, "tacz" with
        // {"ak47","5","2","RIFLE"} becomes "tacz:ak47" mapped to Entry(5, 2, "RIFLE"). A later row
        // with the same key replaces the earlier one.
        target.put(namespace + ":" + row[0], new Entry(Integer.parseInt(row[1]), Integer.parseInt(row[2]), row[3]));
    }

    private static void createInitial() {
        Map<String, Entry> initial = new LinkedHashMap<>();
        // The array order here sets the LinkedHashMap insertion order, which is the order rows
        // appear in the written JSON.
        for (String[][] category : new String[][][]{RIFLES,SMGS,SNIPERS,MGS,SHOTGUNS,PISTOLS,SPECIALS})
            for (String[] row : category) addEntry(initial, "tacz", row);
        for (String[][] category : new String[][][]{GZ_RIFLES,GZ_SMGS,GZ_SNIPERS,GZ_SHOTGUNS,GZ_MGS,GZ_PISTOLS})
            for (String[] row : category) addEntry(initial, "gz", row);
        for (String[][] category : new String[][][]{DAFFAS_RIFLES,DAFFAS_SMGS,DAFFAS_SNIPERS,DAFFAS_SHOTGUNS,DAFFAS_MGS,DAFFAS_PISTOLS,DAFFAS_RPG})
            for (String[] row : category) addEntry(initial, "daffas_arsenal", row);
        HdwsConfig.writeJson(FILE, GSON.toJsonTree(initial).getAsJsonObject());
    }

    private static void createInitialDefaults() {
        Map<String, Map<String, int[]>> initial = new LinkedHashMap<>();
        Map<String, int[]> tacz = new LinkedHashMap<>();
        // tacz gets the global category sizes plus a DEFAULT of {5,2} for types none of them
        // match.
        CATEGORY_DEFAULTS.forEach(tacz::put); tacz.put("DEFAULT", new int[]{5,2});
        initial.put("tacz", tacz);
        // defaultNamespace(5, 2) yields RIFLE, SMG and SHOTGUN as {5,2}, SNIPER and MG as {6,2},
        // RPG as {7,2}, SPECIAL as {6,3}, PISTOL as {2,1} and DEFAULT as {5,2}.
        initial.put("gz", defaultNamespace(5, 2));
        initial.put("daffas_arsenal", defaultNamespace(5, 2));
        HdwsConfig.writeJson(DEFAULTS_FILE, GSON.toJsonTree(initial).getAsJsonObject());
    }

    private static Map<String, int[]> defaultNamespace(int w, int h) {
        Map<String, int[]> m = new LinkedHashMap<>();
        // PISTOL ignores w and h and is always {2,1}; the other categories are offsets from the
        // base size.
        m.put("RIFLE", new int[]{w,h}); m.put("SMG", new int[]{w,h}); m.put("SNIPER", new int[]{w+1,h});
        m.put("SHOTGUN", new int[]{w,h}); m.put("MG", new int[]{w+1,h}); m.put("PISTOL", new int[]{2,1});
        m.put("RPG", new int[]{w+2,h}); m.put("SPECIAL", new int[]{w+1,h+1}); m.put("DEFAULT", new int[]{w,h});
        return m;
    }

    /**
     * Any invalid row throws before the assignment at the end, so a failed load leaves the
     * previous namespaceDefaults in place.
     */
    private static void loadDefaults() {
        // Creates the starter defaults file when none can be read, so the parse below has input.
        if (HdwsConfig.readJson(DEFAULTS_FILE) == null) createInitialDefaults();
        Type type = new TypeToken<Map<String, Map<String, int[]>>>(){}.getType();
        Map<String, Map<String, int[]>> raw = GSON.fromJson(HdwsConfig.readJson(DEFAULTS_FILE), type);
        Map<String, Map<String, int[]>> next = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, int[]>> ns : raw.entrySet()) {
            Map<String, int[]> categories = new LinkedHashMap<>();
            for (Map.Entry<String, int[]> category : ns.getValue().entrySet()) {
                int[] size = category.getValue();
                // Each category value must be exactly a two-element array [width, height].
                if (size == null || size.length != 2) throw new IllegalArgumentException("Expected [width, height]");
                ItemSizeConfig.validateSize(size[0], size[1]);
                // Upper-casing makes "smg" and "SMG" the same key; cloning keeps the stored array
                // separate from the parsed one.
                categories.put(category.getKey().toUpperCase(Locale.ROOT), size.clone());
            }
            next.put(ns.getKey(), Map.copyOf(categories));
        }
        namespaceDefaults = Map.copyOf(next);
    }

    private static String namespaceOf(String gunId) {
        // An id without a colon, such as "ak47", is treated as belonging to tacz.
        int i = gunId.indexOf(':'); return i < 0 ? "tacz" : gunId.substring(0, i);
    }
    /**
     * Lookup order: the namespace's exact category, then that namespace's DEFAULT, then
     * CATEGORY_DEFAULTS, then {5,2}. An empty type never matches a category, so it falls to
     * DEFAULT.
     */
    private static int[] defaultsFor(String ns, String type) {
        Map<String, int[]> nsMap = namespaceDefaults.get(ns);
        if (nsMap != null) { int[] byCat = nsMap.get(type); if (byCat != null) return byCat;
            int[] def = nsMap.get("DEFAULT"); if (def != null) return def; }
        int[] global = CATEGORY_DEFAULTS.get(type); return global != null ? global : new int[]{5,2};
    }

    public static void load() {
        // Defaults load first so later buildFor calls see this file's values; before that,
        // defaultsFor can only use CATEGORY_DEFAULTS.
        loadDefaults();
        if (HdwsConfig.readJson(FILE) == null) createInitial();
        Type type = new TypeToken<Map<String, Entry>>(){}.getType();
        Map<String, Entry> raw = GSON.fromJson(HdwsConfig.readJson(FILE), type);
        for (Map.Entry<String, Entry> entry : raw.entrySet()) {
            // Rejects keys that ResourceLocation.m_135820_ returns null for and rows with null
            // values, naming the offending key; a throw leaves entries unchanged.
            if (ResourceLocation.m_135820_(entry.getKey()) == null || entry.getValue() == null)
                throw new IllegalArgumentException("Invalid gun entry: " + entry.getKey());
            ItemSizeConfig.validateSize(entry.getValue().width, entry.getValue().height);
        }
        entries = Map.copyOf(raw);
    }

    /**
     * Returns null for guns not in the loaded table.
     */
    public static Entry get(String gunId) { return entries.get(gunId); }
    public static String getCategory(String gunId) { Entry e = entries.get(gunId); return e == null ? null : e.category(); }
    /**
     * Derives a size from namespace and type alone, without consulting the loaded table.
     */
    public static Entry compute(String gunId, String taCzType) { return buildFor(gunId, taCzType); }

    // Специальное правило по имени для minigun.
    private static Entry buildFor(String gunId, String taCzType) {
        // Takes the part after the first colon: "tacz:minigun" gives "minigun", and an id without
        // a colon is used whole.
        String path = gunId.contains(":") ? gunId.substring(gunId.indexOf(':') + 1) : gunId;
        // Any path containing "minigun" gets Entry(6, 3, "SPECIAL") whatever its namespace or
        // type.
        if (path.contains("minigun")) return new Entry(6, 3, "SPECIAL");
        // A null type becomes empty, and surrounding spaces and case are normalised, so " smg "
        // becomes "SMG".
        String type = taCzType == null ? "" : taCzType.trim().toUpperCase(Locale.ROOT);
        int[] wh = defaultsFor(namespaceOf(gunId), type);
        // Worked case: "gz:pp19" with type "smg" reads the gz row SMG, which is {5,2} with the
        // starter defaults, giving Entry(5, 2, "SMG"). An empty type takes DEFAULT's size and is
        // labelled RIFLE.
        return new Entry(wh[0], wh[1], type.isEmpty() ? "RIFLE" : type);
    }

    /**
     * Synchronized so concurrent syncs cannot both copy the same table and overwrite each other's
     * additions.
     */
    public static synchronized void syncFromTaCZ() {
        // Works on a copy of the current table, so readers keep the old map until the new one is
        // complete.
        Map<String, Entry> next = new LinkedHashMap<>(entries);
        boolean changed = false;
        try {
            for (Map.Entry<ResourceLocation, CommonGunIndex> e : TimelessAPI.getAllCommonGunIndex()) {
                String gid = e.getKey().toString();
                // Guns already listed keep their stored row, including hand-edited sizes in
                // gun_sizes.json.
                if (next.containsKey(gid)) continue;
                String type = "";
                // If reading the type fails, type stays empty and the gun gets its namespace's
                // DEFAULT size with category RIFLE.
                try { type = String.valueOf(e.getValue().getType()); } catch (Throwable ignored) {}
                next.put(gid, buildFor(gid, type));
                changed = true;
            }
        } catch (Throwable t) {
            // A failure while iterating is only logged; guns added before it are still saved
            // below.
            HdwsConfig.LOGGER.error("[GunSizeConfig] syncFromTaCZ не сработал:", t);
            t.printStackTrace();
        }
        // The file is rewritten and the table swapped only when at least one gun was added.
        if (changed) { HdwsConfig.writeJson(FILE, GSON.toJsonTree(next).getAsJsonObject()); entries = Map.copyOf(next); }
    }
}
