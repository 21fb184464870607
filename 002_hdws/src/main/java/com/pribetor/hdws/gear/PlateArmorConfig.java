/*
 * Builds, once per run, the set of lowercase item ids that count as plate-carrying armor and
 * answers membership checks against it. The first loadIfNeeded or classify call scans ZeroContact
 * pack folders under the config directory for armor* and rigs* JSON item files whose text mentions
 * "plate". It then applies the include and exclude lists from plate_armor.json on top of the scan.
 * The shared set is filled under a lock on the class and published by the volatile loaded flag.
 */
package com.pribetor.hdws.gear;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Определяет, какие предметы — плитоносные.
 *
 * Базовый список — автоскан паков ZeroContact (armor*.json / rigs*.json, где упоминается "plate").
 * config/plate_armor.json — аддитивные include/exclude поверх автоскана.
 */
public final class PlateArmorConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File OVERRIDES_FILE = FMLPaths.CONFIGDIR.get().resolve("plate_armor.json").toFile();

    /**
     * Set true only after PLATE_ARMOR_IDS is completely filled, so a thread that reads true also
     * sees the finished set.
     */
    private static volatile boolean loaded = false;
    private static volatile boolean scanSucceeded = false;
    private static final Set<String> PLATE_ARMOR_IDS = new HashSet<>();

    private PlateArmorConfig() {}

    public static void loadIfNeeded() {
        if (loaded) return;
        synchronized (PlateArmorConfig.class) {
            if (loaded) return;

            Set<String> auto = new HashSet<>();
            scanSucceeded = scanZeroContactItems(auto);

            List<String> include = new ArrayList<>();
            List<String> exclude = new ArrayList<>();
            loadOverrides(include, exclude);

            Set<String> result = new HashSet<>(auto);
            result.addAll(lower(include));
            // Exclude is applied after include, so an id listed in both lists, or found by the
            // scan and then excluded, ends up absent.
            result.removeAll(lower(exclude));

            PLATE_ARMOR_IDS.clear();
            PLATE_ARMOR_IDS.addAll(result);

            LogUtils.getLogger().info("[HDWS] PlateArmorConfig: автоскан ZC {}, id-ов с пластинами: {}, overrides +{} -{}",
                    scanSucceeded ? "выполнен" : "НЕ НАЙДЕН", auto.size(), include.size(), exclude.size());
            loaded = true;
        }
    }

    /** 1 — плитоносный, 0 — нет. */
    public static int classify(String fullItemId) {
        loadIfNeeded();
        // Every stored entry is lowercase, so letter case never matters here; surrounding spaces
        // in the argument are not trimmed and cause a miss.
        String id = fullItemId.toLowerCase(Locale.ROOT);
        return PLATE_ARMOR_IDS.contains(id) ? 1 : 0;
    }

    /** Нашёл ли автоскан ZC-паков хотя бы один плитоносный предмет. */
    public static boolean isScanSucceeded() {
        return scanSucceeded;
    }

    // ===== Автоскан: config/zerocontact/packs/<pack>/data/<ns>/items/{armor,rigs}*.json =====

    private static boolean scanZeroContactItems(Set<String> out) {
        Path packsRoot = FMLPaths.CONFIGDIR.get().resolve("zerocontact").resolve("packs");
        // With no packs folder nothing is added and the result is false, but overrides still apply
        // afterwards.
        if (!Files.isDirectory(packsRoot)) return false;

        boolean any = false;
        try (Stream<Path> packs = Files.list(packsRoot)) {
            for (Path pack : packs.filter(Files::isDirectory).toList()) {
                Path data = pack.resolve("data");
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> nss = Files.list(data)) {
                    for (Path ns : nss.filter(Files::isDirectory).toList()) {
                        Path items = ns.resolve("items");
                        if (!Files.isDirectory(items)) continue;
                        try (Stream<Path> files = Files.list(items)) {
                            for (Path f : files.toList()) {
                                // The name is lowercased before the prefix and suffix checks, so
                                // ARMOR_Vest.JSON also qualifies and yields a lowercase id.
                                String name = f.getFileName().toString().toLowerCase(Locale.ROOT);
                                // Только файлы armor* и rigs*
                                if (!name.endsWith(".json") || !(name.startsWith("armor") || name.startsWith("rigs"))) continue;
                                String content;
                                try { content = Files.readString(f); } catch (Exception e) { continue; }
                                // This is a case-insensitive substring test anywhere in the raw
                                // file text, with no JSON parsing.
                                if (content.toLowerCase(Locale.ROOT).contains("plate")) {
                                    // Drops the five-character ".json" suffix, so
                                    // data/zerocontact/items/armor_vest.json gives
                                    // zerocontact:armor_vest.
                                    String id = ns.getFileName().toString() + ":" + name.substring(0, name.length() - 5);
                                    out.add(id);
                                    any = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Ids found before the failure stay in out and still count toward the result.
            return any;
        }
        return any;
    }

    // ===== Overrides =====

    private static void loadOverrides(List<String> include, List<String> exclude) {
        // On the first run this writes a template with empty include and exclude lists and
        // contributes nothing; a write failure is ignored.
        if (!OVERRIDES_FILE.exists()) {
            try (FileWriter writer = new FileWriter(OVERRIDES_FILE)) {
                new GsonBuilder().setPrettyPrinting().create()
                        .toJson(new HashMap<>(Map.of("include", List.of(), "exclude", List.of())), writer);
            } catch (Exception ignored) {}
            return;
        }
        try (FileReader reader = new FileReader(OVERRIDES_FILE)) {
            // Gson yields null for an empty file, hence the null check; a missing key simply
            // leaves that list empty.
            Map<String, List<String>> raw = new Gson().fromJson(reader, new TypeToken<Map<String, List<String>>>() {}.getType());
            if (raw != null) {
                if (raw.get("include") != null) include.addAll(raw.get("include"));
                if (raw.get("exclude") != null) exclude.addAll(raw.get("exclude"));
            }
        } catch (Exception e) {
            // A malformed file is logged and both lists stay empty, so only the scan result is
            // used.
            LogUtils.getLogger().warn("[HDWS] PlateArmorConfig: не удалось прочитать {}", OVERRIDES_FILE, e);
        }
    }

    private static List<String> lower(List<String> in) {
        List<String> out = new ArrayList<>();
        // Null entries are dropped, and each remaining entry is lowercased and trimmed to match
        // the form that classify compares against.
        for (String s : in) if (s != null) out.add(s.toLowerCase(Locale.ROOT).trim());
        return out;
    }
}
