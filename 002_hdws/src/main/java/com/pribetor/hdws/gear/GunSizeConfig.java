/*
 * Keeps a size and category for each gun id in memory and mirrors them to gun_sizes.json in the
 * config directory, with per-namespace fallback sizes kept in gun_size_defaults.json. load() reads
 * the defaults first, seeds gun_sizes.json from the built-in tables when it is missing, and then
 * fills the map from that file. get and getCategory only read the map. Guns without an entry get
 * one from buildFor, either on demand through computeAndStore or, once the server has started, for
 * every gun index TaCZ reports through syncFromTaCZ. Both paths write the whole map back through
 * save, which stays off after a failed parse.
 */
package com.pribetor.hdws.gear;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

public class GunSizeConfig {

    /**
     * Width and height plus the category string; buildFor always stores an upper-cased category,
     * and RIFLE when the type was blank.
     */
    public record Entry(int width, int height, String category) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("gun_sizes.json").toFile();
    /** Второй файл — per-namespace дефолты размеров по категориям. */
    private static final File DEFAULTS_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("gun_size_defaults.json").toFile();

    /**
     * Keyed by namespace:path gun id. LinkedHashMap keeps insertion order, so the written JSON
     * lists the table rows first and guns added later after them.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    /** Set when gun_sizes.json exists but could not be read; save() then leaves it untouched. */
    private static boolean loadFailed;

    /**
     * Global {width, height} per category, used by defaultsFor when the namespace has neither the
     * category nor DEFAULT, and copied as the tacz block. Map.of makes only the map immutable. The
     * arrays are shared with that block and returned as-is by defaultsFor, so callers must only
     * read them.
     */
    private static final Map<String, int[]> CATEGORY_DEFAULTS = Map.of(
            "RIFLE",   new int[]{5, 2},
            "SMG",     new int[]{4, 2},
            "SNIPER",  new int[]{6, 2},
            "SHOTGUN", new int[]{5, 2},
            "MG",      new int[]{6, 2},
            "PISTOL",  new int[]{2, 1},
            "RPG",     new int[]{7, 2},
            "SPECIAL", new int[]{6, 3}
    );

    /** Per-namespace defaults: NS → category → {w, h}. Category "DEFAULT" is used as fallback. */
    private static final Map<String, Map<String, int[]>> NAMESPACE_DEFAULTS = new LinkedHashMap<>();

    /**
     * Each row is {path, width, height, category} with the numbers as decimal strings that gn
     * parses, so a non-numeric cell makes Integer.parseInt throw inside createInitial. Rows here
     * have no namespace and are registered under tacz.
     */
    private static final String[][] RIFLES = {
            {"ak47", "5", "2", "RIFLE"},
            {"aug", "4", "2", "RIFLE"},
            {"fn_fal", "5", "2", "RIFLE"},
            {"g36k", "5", "2", "RIFLE"},
            {"hk416d", "5", "2", "RIFLE"},
            {"hk_g3", "5", "2", "RIFLE"},
            {"m4a1", "5", "2", "RIFLE"},
            {"m16a1", "5", "2", "RIFLE"},
            {"m16a4", "5", "2", "RIFLE"},
            {"qbz_85", "5", "2", "RIFLE"},
            {"qbz_191", "4", "2", "RIFLE"},
            {"qbz_95", "5", "2", "RIFLE"},
            {"type_81", "5", "2", "RIFLE"},
            {"tupe_81", "5", "2", "RIFLE"},
            {"sacrl", "5", "2", "RIFLE"},
            {"scar_l", "5", "2", "RIFLE"},
            {"scar_h", "5", "2", "RIFLE"},
            {"spr15hb", "6", "2", "RIFLE"},
    };

    private static final String[][] SMGS = {
            {"ump45", "4", "2", "SMG"},
            {"vector45", "4", "2", "SMG"},
            {"hk_mp5a5", "3", "2", "SMG"},
            {"uzi", "3", "2", "SMG"},
            {"p90", "4", "2", "SMG"},
    };

    private static final String[][] SNIPERS = {
            {"m700", "6", "2", "SNIPER"},
            {"sks_tactical", "5", "2", "SNIPER"},
            {"springfield1873", "6", "2", "SNIPER"},
            {"ai_awp", "6", "2", "SNIPER"},
            {"kar98", "6", "2", "SNIPER"},
            {"m95", "7", "2", "SNIPER"},
            {"m107", "6", "3", "SNIPER"},
            {"mk14", "6", "2", "SNIPER"}
    };

    private static final String[][] MGS = {
            {"fn_evolys", "6", "2", "MG"},
            {"m249", "6", "2", "MG"},
            {"rpk", "5", "2", "MG"},
    };

    private static final String[][] SHOTGUNS = {
            {"m870", "6", "2", "SHOTGUN"},
            {"saiga_12", "5", "2", "SHOTGUN"},
            {"db_short", "3", "1", "SHOTGUN"},
            {"db_long", "7", "2", "SHOTGUN"},
            {"spas_12", "5", "2", "SHOTGUN"},
            {"aa12", "5", "2", "SHOTGUN"},
            {"m1014", "6", "2", "SHOTGUN"}
    };

    private static final String[][] PISTOLS = {
            {"g17", "2", "1", "PISTOL"},
            {"glock_17", "2", "1", "PISTOL"},
            {"deagle", "2", "1", "PISTOL"},
            {"deagle_gold", "2", "1", "PISTOL"},
            {"deagle_golden", "2", "1", "PISTOL"},
            {"deagle_chrome", "2", "1", "PISTOL"},
            {"mp443", "2", "1", "PISTOL"},
            {"m1911", "2", "1", "PISTOL"},
            {"m9a4", "2", "1", "PISTOL"},
            {"cz75", "2", "1", "PISTOL"},
            {"p320", "2", "1", "PISTOL"},
            {"hk_mk23", "2", "1", "PISTOL"},
            {"taurus943", "1", "1", "PISTOL"},
            {"taurus500", "2", "1", "PISTOL"},
            {"rhino357", "2", "1", "PISTOL"},
            {"b93r", "2", "1", "PISTOL"},
            {"lonetrail", "3", "1", "PISTOL"},
            {"timeless50", "2", "1", "PISTOL"}
    };

    /**
     * The table gives minigun 7×4, while buildFor turns any computed id containing minigun into
     * 6×3 SPECIAL. The table value stays in use because syncFromTaCZ skips ids that already have
     * an entry.
     */
    private static final String[][] SPECIALS = {
            {"rpg7", "7", "2", "SPECIAL"},
            {"m320", "3", "2", "SPECIAL"},
            {"minigun", "7", "4", "SPECIAL"}
    };

    // ====== gz: ======
    private static final String[][] GZ_RIFLES = {
            {"police_m4", "5", "2", "RIFLE"},
            {"t81s", "5", "2", "RIFLE"},
            {"m16a2", "5", "2", "RIFLE"},
            {"military_p416", "5", "2", "RIFLE"},
            {"lightweight_m4", "5", "2", "RIFLE"},
            {"black_market_akm", "5", "2", "RIFLE"},
            {"custom_p416_g3", "5", "2", "RIFLE"},
            {"arx200_nero", "5", "2", "RIFLE"},
            {"m4_exotic_t1", "5", "2", "RIFLE"},
            {"auga3cqc", "4", "2", "RIFLE"},
            {"t97nsrg3", "5", "2", "RIFLE"},
            {"lvoa_c", "5", "2", "RIFLE"},
            {"m4_exotic_t2", "5", "2", "RIFLE"},
            {"military_ak74", "5", "2", "RIFLE"},
            {"tactical_t81s", "5", "2", "RIFLE"},
    };

    private static final String[][] GZ_SMGS = {
            {"1st_vector45acp", "4", "2", "SMG"},
            {"pp19_01", "4", "2", "SMG"},
            {"mp5st", "4", "2", "SMG"},
            {"tactical_pp19_01", "4", "2", "SMG"},
            {"enhanced_pp19", "4", "2", "SMG"},
            {"pp19", "4", "2", "SMG"},
            {"t5smg", "4", "2", "SMG"},
            {"aug_9mm", "4", "2", "SMG"},
            {"navy_mp5n", "4", "2", "SMG"},
            {"mp5a2", "4", "2", "SMG"},
    };

    private static final String[][] GZ_SNIPERS = {
            {"classic_m1a", "6", "2", "SNIPER"},
            {"black_market_t81sr", "6", "2", "SNIPER"},
            {"t81sr", "6", "2", "SNIPER"},
            {"m700_carbon", "6", "2", "SNIPER"},
    };

    private static final String[][] GZ_SHOTGUNS = {
            {"tactical_sasg_12k", "5", "2", "SHOTGUN"},
            {"cargo_terminal", "5", "2", "SHOTGUN"},
            {"sasg_12", "5", "2", "SHOTGUN"},
    };

    private static final String[][] GZ_MGS = {
            {"black_market_rpk74", "6", "2", "MG"},
            {"t81lmg", "6", "2", "MG"},
            {"classic_rpk74", "6", "2", "MG"},
    };

    private static final String[][] GZ_PISTOLS = {
            {"patriots", "3", "1", "PISTOL"},
    };

    // ====== Daffa's Arsenal (daffas_arsenal:) ======
    private static final String[][] DAFFAS_RIFLES = {
            {"aksopmod", "5", "2", "RIFLE"},
            {"hk416_sup", "5", "2", "RIFLE"},
            {"hk417", "5", "2", "RIFLE"},
            {"hk416", "5", "2", "RIFLE"},
            {"pegontmc", "5", "2", "RIFLE"},
            {"southeastmomssecretweapon", "5", "2", "RIFLE"},
            {"ss1_v5g", "4", "2", "RIFLE"},
            {"g36c_commando", "5", "2", "RIFLE"},
            {"gerosa", "4", "2", "RIFLE"},
            {"pegomc", "5", "2", "RIFLE"},
            {"g36c", "5", "2", "RIFLE"},
            {"samula3", "2", "1", "RIFLE"},
            {"ak47", "5", "2", "RIFLE"},
            {"ss1_v2", "5", "2", "RIFLE"},
            {"ss1_v5", "4", "2", "RIFLE"},
            {"sg550", "5", "2", "RIFLE"},
            {"sg552", "4", "2", "RIFLE"},
    };

    private static final String[][] DAFFAS_SMGS = {
            {"mp5k", "4", "2", "SMG"},
            {"apacoba9_sup", "4", "2", "SMG"},
            {"uji", "4", "2", "SMG"},
            {"pegont", "4", "2", "SMG"},
            {"makten_single_taktis", "3", "2", "SMG"},
            {"pego", "4", "2", "SMG"},
            {"makten_single", "3", "2", "SMG"},
            {"apacoba9", "4", "2", "SMG"},
            {"harpa9", "4", "2", "SMG"},
    };

    private static final String[][] DAFFAS_SNIPERS = {
            {"ssg69", "6", "2", "SNIPER"},
            {"southeastmomssecretweapon3", "5", "2", "SNIPER"},
            {"wawan20002", "6", "2", "SNIPER"},
            {"ssg69s", "6", "2", "SNIPER"},
            {"sl8", "6", "2", "SNIPER"},
            {"wawan2000", "6", "2", "SNIPER"},
    };

    private static final String[][] DAFFAS_SHOTGUNS = {
            {"sgputer2", "3", "2", "SHOTGUN"},
            {"spasi15", "6", "2", "SHOTGUN"},
            {"sgputer", "5", "2", "SHOTGUN"},
            {"southeastmomssecretweapon2", "5", "2", "SHOTGUN"},
    };

    private static final String[][] DAFFAS_MGS = {
            {"pego762", "5", "2", "MG"},
            {"g36", "6", "2", "MG"},
            {"migraine3", "6", "2", "MG"},
    };

    private static final String[][] DAFFAS_PISTOLS = {
            {"hk45", "2", "1", "PISTOL"},
            {"taurus", "2", "1", "PISTOL"},
            {"hk45_sup", "2", "1", "PISTOL"},
            {"taurus2", "2", "1", "PISTOL"},
            {"p99_nohak", "2", "1", "PISTOL"},
            {"p99_hak", "2", "1", "PISTOL"},
            {"welrod", "2", "1", "PISTOL"},
    };

    private static final String[][] DAFFAS_RPG = {
            {"m79", "5", "2", "SPECIAL"},
            {"m79sohrt", "3", "2", "SPECIAL"},
    };

    /**
     * Builds the key as ns + ":" + path and overwrites any earlier entry with that key, so a
     * repeated path within one namespace keeps its last row. The same path in two namespaces, such
     * as ak47 in tacz and daffas_arsenal, gives two separate entries.
     */
    private static void gn(String ns, String[] e) {
        ENTRIES.put(ns + ":" + e[0], new Entry(
                Integer.parseInt(e[1]), Integer.parseInt(e[2]), e[3]));
    }

    /**
     * Matches namespaceOf, which also treats ids without a colon as tacz.
     */
    private static void g(String[] e) { gn("tacz", e); }

    /**
     * Fills ENTRIES from every table, in the order tacz, gz, then daffas_arsenal, and writes the
     * file. load() calls this only when gun_sizes.json is missing and then re-reads that file, so
     * the same values are loaded a second time.
     */
    private static void createInitial() {
        // tacz (ванила TaCZ)
        for (String[] e : RIFLES) g(e);
        for (String[] e : SMGS) g(e);
        for (String[] e : SNIPERS) g(e);
        for (String[] e : MGS) g(e);
        for (String[] e : SHOTGUNS) g(e);
        for (String[] e : PISTOLS) g(e);
        for (String[] e : SPECIALS) g(e);

        // gz
        for (String[] e : GZ_RIFLES) gn("gz", e);
        for (String[] e : GZ_SMGS) gn("gz", e);
        for (String[] e : GZ_SNIPERS) gn("gz", e);
        for (String[] e : GZ_SHOTGUNS) gn("gz", e);
        for (String[] e : GZ_MGS) gn("gz", e);
        for (String[] e : GZ_PISTOLS) gn("gz", e);

        // Daffa's Arsenal (daffas_arsenal)
        for (String[] e : DAFFAS_RIFLES) gn("daffas_arsenal", e);
        for (String[] e : DAFFAS_SMGS) gn("daffas_arsenal", e);
        for (String[] e : DAFFAS_SNIPERS) gn("daffas_arsenal", e);
        for (String[] e : DAFFAS_SHOTGUNS) gn("daffas_arsenal", e);
        for (String[] e : DAFFAS_MGS) gn("daffas_arsenal", e);
        for (String[] e : DAFFAS_PISTOLS) gn("daffas_arsenal", e);
        for (String[] e : DAFFAS_RPG) gn("daffas_arsenal", e);

        // load() reset loadFailed just before calling this, so the write is not skipped.
        save();
    }

    /** Минимальный набор дефолтов: tacz = TaCZ-формат, gz/daffas = на базе 5×2. */
    private static void createInitialDefaults() {
        // Clearing here lets loadDefaults call this after an empty or failed read without keeping
        // partial namespaces.
        NAMESPACE_DEFAULTS.clear();

        // tacz: копируем текущие CATEGORY_DEFAULTS
        Map<String, int[]> tacz = new LinkedHashMap<>();
        // The same int arrays as CATEGORY_DEFAULTS go into a mutable map, which also takes the
        // DEFAULT key.
        CATEGORY_DEFAULTS.forEach(tacz::put);
        tacz.put("DEFAULT", new int[]{5, 2});
        NAMESPACE_DEFAULTS.put("tacz", tacz);

        // gz / daffas_arsenal: на базе 5×2 (снайперы/MG/RPG/SPECIAL крупнее, пистолеты 2×1)
        NAMESPACE_DEFAULTS.put("gz", defaultNamespace(5, 2));
        NAMESPACE_DEFAULTS.put("daffas_arsenal", defaultNamespace(5, 2));

        // Unlike save(), this write has no loadFailed guard, so an empty or unreadable defaults
        // file on disk is replaced by these values.
        saveDefaults();
    }

    /** Хелпер: создаёт dict category → {w,h} для всех ожидаемых категорий. */
    private static Map<String, int[]> defaultNamespace(int w, int h) {
        Map<String, int[]> m = new LinkedHashMap<>();
        m.put("RIFLE",   new int[]{w, h});
        m.put("SMG",     new int[]{w, h});
        m.put("SNIPER",  new int[]{w + 1, h});
        m.put("SHOTGUN", new int[]{w, h});
        m.put("MG",      new int[]{w + 1, h});
        // PISTOL ignores w and h and is 2×1 in every namespace this helper builds.
        m.put("PISTOL",  new int[]{2, 1});
        m.put("RPG",     new int[]{w + 2, h});
        m.put("SPECIAL", new int[]{w + 1, h + 1});
        m.put("DEFAULT", new int[]{w, h});
        return m;
    }

    /**
     * A missing file is created from the built-ins. An existing one is parsed as namespace →
     * category → int array, and any exception is printed.
     */
    private static void loadDefaults() {
        NAMESPACE_DEFAULTS.clear();
        if (!DEFAULTS_FILE.exists()) {
            createInitialDefaults();
            return;
        }
        try (FileReader reader = new FileReader(DEFAULTS_FILE)) {
            Type type = new TypeToken<Map<String, Map<String, int[]>>>() {}.getType();
            Map<String, Map<String, int[]>> raw = GSON.fromJson(reader, type);
            // A null result, which Gson returns for an empty file, leaves the map empty, so the
            // built-ins are recreated and written out.
            if (raw != null) NAMESPACE_DEFAULTS.putAll(raw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // если файл есть, но пустой/битый — пересоздаём дефолты
        if (NAMESPACE_DEFAULTS.isEmpty()) createInitialDefaults();
    }

    /**
     * Writes the whole NAMESPACE_DEFAULTS map and creates the config directory if needed. Errors
     * are printed and the in-memory map is kept.
     */
    private static synchronized void saveDefaults() {
        try {
            File parent = DEFAULTS_FILE.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileWriter writer = new FileWriter(DEFAULTS_FILE)) {
                GSON.toJson(NAMESPACE_DEFAULTS, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text before the first colon, or tacz when there is none: "gz:t81s" → "gz", "m4a1" → "tacz".
     */
    private static String namespaceOf(String gunId) {
        int i = gunId.indexOf(':');
        return i < 0 ? "tacz" : gunId.substring(0, i);
    }

    /** Возвращает дефолтный размер: категория namespace → DEFAULT namespace → глобальные category defaults → 5×2. */
    private static int[] defaultsFor(String ns, String type) {
        // For example, gz with SNIPER gives {6,2} from the gz block, and gz with an empty or
        // unlisted type gives the gz DEFAULT {5,2]. An unlisted namespace with PISTOL gives the
        // global {2,1}, and one with an unknown type gives a new {5,2}. A namespace whose JSON
        // value is null also falls through to the global step.
        Map<String, int[]> nsMap = NAMESPACE_DEFAULTS.get(ns);
        if (nsMap != null) {
            int[] byCat = nsMap.get(type);
            if (byCat != null) return byCat;
            int[] def = nsMap.get("DEFAULT");
            if (def != null) return def;
        }
        int[] global = CATEGORY_DEFAULTS.get(type);
        return global != null ? global : new int[]{5, 2};
    }

    /**
     * Defaults load first, then the built-in tables only if gun_sizes.json is missing, then the
     * file itself. A file that fails to parse is printed and leaves ENTRIES empty. Saves are then
     * skipped, so the file is kept until it parses on a later load.
     */
    public static void load() {
        // Clearing first means a reload drops guns that were removed from the file.
        ENTRIES.clear();
        loadFailed = false;
        // Loaded before the gun file so NAMESPACE_DEFAULTS is ready for later buildFor calls.
        // createInitial itself uses only the tables.
        loadDefaults(); // дефолты per-namespace
        if (!CONFIG_FILE.exists()) createInitial();

        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            Type type = new TypeToken<Map<String, Entry>>() {}.getType();
            Map<String, Entry> raw = GSON.fromJson(reader, type);
            // Values from the file replace same-keyed ones that createInitial just put in.
            if (raw != null) ENTRIES.putAll(raw);
        } catch (Exception e) {
            // ENTRIES stays empty, or holds only the table rows if the file was created just now.
            // Every later save is skipped until a load succeeds.
            loadFailed = true;
            e.printStackTrace();
        }
    }

    /** Запись размера для ганы или null, если её нет в конфиге. */
    public static Entry get(String gunId) {
        // Returns null for unknown ids; computeAndStore or syncFromTaCZ add the missing ones.
        return ENTRIES.get(gunId);
    }

    /** Возвращает категорию оружия или null. */
    public static String getCategory(String gunId) {
        Entry e = ENTRIES.get(gunId);
        return e == null ? null : e.category();
    }

    /**
     * Вычислить и сохранить размер для конкретной ганы.
     * <ul>
     *   <li>id содержит "minigun" → {6, 3} SPECIAL.</li>
     *   <li>иначе берём дефолт по переданной TaCZ-категории.</li>
     * </ul>
     */
    public static synchronized Entry computeAndStore(String gunId, String taCzType) {
        // Recomputes and overwrites even an existing entry, so a hand-edited size for this id is
        // replaced, and the file is rewritten on every call.
        Entry e = buildFor(gunId, taCzType);
        ENTRIES.put(gunId, e);
        save();
        return e;
    }

    private static Entry buildFor(String gunId, String taCzType) {
        // Strips the namespace, so "tacz:minigun" becomes "minigun"; an id without a colon is used
        // whole.
        String path = gunId.contains(":") ? gunId.substring(gunId.indexOf(':') + 1) : gunId;
        // Checked before the type, so any path containing minigun, such as "gz:minigun_x", becomes
        // 6×3 SPECIAL whatever category was passed.
        if (path.contains("minigun")) {
            return new Entry(6, 3, "SPECIAL");
        }
        // Trimming and upper-casing let " smg " match the SMG key; a null type becomes empty.
        String type = taCzType == null ? "" : taCzType.trim().toUpperCase();
        int[] wh = defaultsFor(namespaceOf(gunId), type);
        // An empty type takes the namespace DEFAULT size but is recorded as RIFLE. Any other type,
        // known or not, is stored as given. Example: "daffas_arsenal:x" with "smg" → Entry(5, 2,
        // "SMG").
        return new Entry(wh[0], wh[1], type.isEmpty() ? "RIFLE" : type);
    }

    /**
     * Сканит TaCZ-рантайм (все загруженные гансы) и добавляет в {@link #ENTRIES} всё что
     * ещё не имеет записи. Уже существующие записи не трогаются.
     */
    public static synchronized void syncFromTaCZ() {
        // Set when a gun is added, so the file is written once after the scan and only if
        // something changed.
        boolean changed = false;
        try {
            for (Map.Entry<ResourceLocation, CommonGunIndex> e : TimelessAPI.getAllCommonGunIndex()) {
                String gid = e.getKey().toString();
                // Entries that already exist, including hand-edited ones read from the file, are
                // left as they are.
                if (ENTRIES.containsKey(gid)) continue;
                String type = "";
                try {
                    Object t = e.getValue().getType();
                    // A null type becomes the text "null", which upper-cases to NULL. That matches
                    // no category, so the gun gets the namespace DEFAULT size and NULL as its
                    // category.
                    type = String.valueOf(t);
                } catch (Throwable ignored) { /* тип недоступен — остаётся пустым */ }
                ENTRIES.put(gid, buildFor(gid, type));
                changed = true;
            }
        } catch (Throwable t) {
            // Фэйл сканирования — просто логируем
            System.err.println("[GunSizeConfig] syncFromTaCZ не сработал:");
            t.printStackTrace();
        }
        // Runs after the catch, so guns added before a failure part-way through the scan are still
        // saved.
        if (changed) save();
    }

    /**
     * Rewrites gun_sizes.json from the whole ENTRIES map. A failure is printed and the map stays
     * as is. Skipped while the file on disk failed to parse.
     */
    private static synchronized void save() {
        // While this is set, changes made by computeAndStore and syncFromTaCZ stay in memory only,
        // and the unparsed file on disk is left intact.
        if (loadFailed) return;
        try {
            File parent = CONFIG_FILE.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(ENTRIES, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Mod.EventBusSubscriber(modid = "hdws")
    public static class ServerEvents {
        /**
         * The sync only adds what the map lacks, so load() must already have run. Otherwise every
         * gun gets computed sizes, and save rewrites gun_sizes.json with just those.
         */
        @SubscribeEvent
        public static void onServerStarted(ServerStartedEvent event) {
            syncFromTaCZ();
        }
    }
}
