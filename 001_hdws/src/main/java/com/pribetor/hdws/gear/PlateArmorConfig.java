/*
 * Holds the item ids counted as plate carriers plus an exclude set, and answers classify for
 * PlateArmorBridge. load builds both sets from plate_armor.json. Under remote loading it takes the
 * ids and success flag that addResolved wrote; under server loading it scans pack item files. It
 * then adds include and removes exclude. The three volatile fields are replaced as whole values,
 * so readers see either the old sets or the new ones.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.config.HdwsConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/** Конфиг принадлежности предметов к бронеплитникам. include/exclude. */
public final class PlateArmorConfig {

    public static final String FILE = "plate_armor.json";

    /**
     * False until load runs; after that it is true only if the scan or the remote payload reported
     * a hit.
     */
    private static volatile boolean scanSucceeded = false;



    private static volatile Set<String> plateArmorIds = Set.of();
    private static volatile Set<String> excludedIds = Set.of();

    private PlateArmorConfig() { }

    /**
     * Writes a file with empty include and exclude arrays when none can be read. When neither
     * remote nor server loading applies, the result is just include minus exclude, and
     * scanSucceeded becomes false.
     */
    public static void load() {
        JsonObject root = HdwsConfig.readJson(FILE);
        if (root == null) {
            root = new JsonObject();
            root.add("include", new JsonArray());
            root.add("exclude", new JsonArray());
            HdwsConfig.writeJson(FILE, root);
        }
        Set<String> result = new HashSet<>();
        boolean scanned = false;
        if (HdwsConfig.isRemoteLoading()) {
            // Удалённая загрузка: берём готовый результат авто-скана и его флаг успеха.
            result.addAll(HdwsConfig.jsonStringList(root, "__resolvedItems"));
            scanned = HdwsConfig.jsonBool(root, "__scanSucceeded", false);
        } else if (HdwsConfig.isServerLoading()) {
            scanned = scanZeroContactItems(result);
        }
        // include дополняет авто-результат; exclude — перебивает всё.
        result.addAll(lower(HdwsConfig.jsonStringList(root, "include")));
        Set<String> excluded = lower(HdwsConfig.jsonStringList(root, "exclude"));
        // Exclude beats both the scan and include: an id listed in both ends up only in
        // excludedIds, so classify returns -1 for it.
        result.removeAll(excluded);
        // Immutable copies are published only after every change is made.
        plateArmorIds = Set.copyOf(result);
        excludedIds = Set.copyOf(excluded);
        scanSucceeded = scanned;
    }

    /** Добавляет авто‑результат + сигнал «скан удался». */
    public static void addResolved(JsonObject root) {
        JsonArray items = new JsonArray();
        plateArmorIds.stream().sorted().forEach(items::add);
        root.add("__resolvedItems", items);
        root.addProperty("__scanSucceeded", scanSucceeded);
    }

    /** verdict: +1 плитник, -1 явное исключение, 0 неизвестно. */
    public static int classify(String fullItemId) {
        // The lookup is lower-cased to match lower(), and excludes are checked before includes.
        String id = fullItemId.toLowerCase(Locale.ROOT);
        if (excludedIds.contains(id)) return -1;
        return plateArmorIds.contains(id) ? 1 : 0;
    }

    /** Нашёл ли авто-скан хоть один плитник. */
    public static boolean isScanSucceeded() { return scanSucceeded; }

    /**
     * Сканирует config/zerocontact/packs/<pack>/data/<ns>/items: предмет считается
     * плитником, если его файл armor*.json или rigs*.json содержит «plate».
     */

    private static boolean scanZeroContactItems(Set<String> out) {
        Path packsRoot = FMLPaths.CONFIGDIR.get()
                .resolve("zerocontact").resolve("packs");
        if (!Files.isDirectory(packsRoot)) return false;
        boolean any = false;
        try (Stream<Path> packs = Files.list(packsRoot)) {
            for (Path pack : packs.filter(Files::isDirectory).toList()) {
                Path data = pack.resolve("data");
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> ns = Files.list(data)) {
                    for (Path namespace : ns.filter(Files::isDirectory).toList()) {
                        Path items = namespace.resolve("items");
                        if (!Files.isDirectory(items)) continue;
                        try (Stream<Path> files = Files.list(items)) {
                            for (Path file : files.toList()) {
                                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                                if (!name.endsWith(".json")) continue;
                                // авто-сужение: только armor* и rigs*.
                                if (!(name.startsWith("armor") || name.startsWith("rigs"))) continue;
                                String content;
                                try { content = Files.readString(file); } catch (Exception ignored) { continue; }
                                if (content.toLowerCase(Locale.ROOT).contains("plate")) {
                                    out.add(namespace.getFileName() + ":" + name.substring(0, name.length() - 5));
                                    any = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            HdwsConfig.LOGGER.warn("HDWS: неполный автоскан ZC: {}", ex.toString());
        }
        return any;
    }

    /**
     * Trims and lower-cases each entry, so duplicates that differ only in case or surrounding
     * spaces collapse into one.
     */
    private static Set<String> lower(List<String> in) {
        Set<String> s = new HashSet<>();
        for (String v : in) s.add(v.toLowerCase(Locale.ROOT).trim());
        return s;
    }
}
