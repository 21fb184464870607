/*
 * Holds the active set of server-side gameplay JSON documents and feeds them to per-feature
 * loaders, each listed in GROUPS with the file names it reads. Loaders read through readJson and
 * write through writeJson; inside withDocuments both use a per-thread map instead of the active
 * map. start seeds the world's serverconfig/hdws folder from templates and loads every group.
 * reload and discover re-read only the groups whose files changed, keeping the previous documents
 * when a group fails. snapshot and applyRemoteSnapshot move the whole set to a client, and
 * bootstrap moves legacy files from the config root into config/hdws.
 */
package com.pribetor.hdws.config;

import com.pribetor.hdws.gear.ConsumableSlotConfig;
import com.pribetor.hdws.gear.GunSizeConfig;
import com.pribetor.hdws.gear.ItemSizeConfig;
import com.pribetor.hdws.gear.PlateArmorConfig;
import com.pribetor.hdws.rarity.RarityConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Единое место, где хранятся и применяются HDWS gameplay JSON-настройки сервера. */
public final class HdwsConfig {
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final String DIR_NAME = "hdws";

    /**
     * The files are read together and the loader runs against them as one unit. When layout is
     * true and a reload changes the group's snapshot, layoutRevision is increased.
     */
    private record Group(List<String> files, Runnable load, boolean layout) {}

    private static final List<Group> GROUPS = List.of(
            new Group(List.of("inventory.json"), InventorySizeConfig::load, true),
            new Group(List.of("weapon_delays.json", "item_delays.json"), EquipDelays::load, false),
            new Group(List.of("wheel_use.json"), WheelItemsConfig::load, false),
            new Group(List.of("equipment_slots.json"), EquipmentSlotsConfig::load, false),
            new Group(List.of("gear_item_sizes.json"), ItemSizeConfig::load, true),
            new Group(List.of("consumable_slot.json"), ConsumableSlotConfig::load, false),
            new Group(List.of("gun_sizes.json", "gun_size_defaults.json"), GunSizeConfig::load, true),
            new Group(List.of("gun_rarities.json", "item_rarities.json"), RarityConfig::load, false),
            new Group(List.of("plate_armor.json"), PlateArmorConfig::load, false));
    /**
     * The union of every group's file names. readJson and writeJson never touch disk for these
     * names, and a remote snapshot must contain exactly these keys.
     */
    private static final Set<String> SERVER_FILES = GROUPS.stream()
            .flatMap(g -> g.files.stream()).collect(Collectors.toUnmodifiableSet());
    /**
     * 256 * 1024 = 262144 characters of snapshot text. The byte check in reload allows three times
     * that, 786432 bytes, before parsing.
     */
    public static final int MAX_SYNC_CHARS = 256 * 1024;
    /**
     * Always an immutable map that is replaced whole, so readers outside the class lock see either
     * the old set or the new set, never a partly built one.
     */
    private static volatile Map<String, JsonObject> active = Map.of();
    /**
     * Set only inside withDocuments. While it is set, readJson and writeJson use this map, and the
     * json* helpers throw on wrong types instead of falling back.
     */
    private static final ThreadLocal<Map<String, JsonObject>> loading = new ThreadLocal<>();
    /**
     * True while documents from a remote snapshot, or a rollback, are being loaded. This makes
     * isServerLoading return false for the current thread.
     */
    private static final ThreadLocal<Boolean> remoteLoading = ThreadLocal.withInitial(() -> false);
    /**
     * Non-null only between start and the next reset. reload requires it, and clearRemote and
     * applyRemoteSnapshot do nothing while it is set.
     */
    private static Path serverDirectory;
    /**
     * Incremented on reset, on a remote snapshot and on a changed layout group, always under the
     * class lock. Consumers compare it to notice size changes.
     */
    private static volatile long layoutRevision;

    private HdwsConfig() {}

    /**
     * Resolved again on every call against the Forge config directory.
     */
    public static Path dir() { return FMLPaths.CONFIGDIR.get().resolve(DIR_NAME); }

    /** Путь к файлу внутри {@code config/hdws/}. */
    public static Path file(String name) { return dir().resolve(name); }

    public static Set<String> serverFiles() { return SERVER_FILES; }
    public static long layoutRevision() { return layoutRevision; }
    /**
     * True only while a world's server config directory is set and the current thread is not
     * applying remote or rollback documents.
     */
    public static boolean isServerLoading() { return serverDirectory != null && !remoteLoading.get(); }
    public static boolean isRemoteLoading() { return remoteLoading.get(); }

    /**
     * Only names in SERVER_FILES are accepted, so callers can address nothing but the known files
     * in the world's serverconfig/hdws folder.
     */
    public static Path serverFile(MinecraftServer server, String name) {
        if (!SERVER_FILES.contains(name)) throw new IllegalArgumentException("Unknown HDWS config: " + name);
        return server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve(DIR_NAME).resolve(name);
    }

    /**
     * Each loader runs with an empty document map, so every readJson returns null and the loader
     * uses its built-in values. Whatever the loaders writeJson becomes the default active set.
     */
    public static synchronized void reset() {
        serverDirectory = null;
        active = Map.of();
        Map<String, JsonObject> defaults = new LinkedHashMap<>();
        withDocuments(defaults, () -> GROUPS.forEach(g -> g.load().run()));
        active = Map.copyOf(defaults);
        layoutRevision++;
    }

    /**
     * Acts only when no server directory is set: it clears stack sizes and restores defaults.
     * While a server is running it does nothing.
     */
    public static synchronized void clearRemote() {
        if (serverDirectory == null) {
            StackSizeManager.clear();
            reset();
        }
    }

    public static synchronized void start(MinecraftServer server) {
        start(server.m_129843_(LevelResource.f_78182_).resolve("serverconfig"));
    }

    /**
     * The order matters. reset provides defaults first, then the directory is set, then an initial
     * reload copies templates for missing files and loads every group.
     */
    public static synchronized void start(Path serverConfigRoot) {
        reset();
        serverDirectory = serverConfigRoot.resolve(DIR_NAME);
        reload(SERVER_FILES, true, false);
    }

    /** Перечитывает только catalogs, зависящие от runtime registries; прочие файлы не трогаются. */
    public static synchronized void discover() {
        // Runs with initial false, so a missing file fails its group. discover mode also runs the
        // sync hooks and writes back any document the loader changed.
        reload(Set.of("gun_sizes.json", "gun_size_defaults.json", "gun_rarities.json"), false, true);
    }

    /** Перечитывает изменённые группы файлов; при ошибке остаются последние рабочие настройки. */
    public static synchronized boolean reload(Set<String> changed) {
        if (serverDirectory == null) throw new IllegalStateException("No running HDWS server configs");
        return reload(changed, false, false);
    }

    /**
     * Groups are handled one at a time, so a failure in one group never undoes groups already
     * applied. Returns true if any group's resolved snapshot changed.
     */
    private static boolean reload(Set<String> changed, boolean initial, boolean discover) {
        boolean any = false;
        for (Group group : GROUPS) {
            // For example, changed = {"item_delays.json"} reloads only the delays group, but both
            // of that group's files are re-read.
            if (group.files().stream().noneMatch(changed::contains)) continue;
            Map<String, JsonObject> previous = active;
            // Taken before any change, as deep copies with plate armor resolved, so it can be
            // compared after loading and used for rollback.
            JsonObject oldSnapshot = snapshot(previous);
            Map<String, JsonObject> next = new LinkedHashMap<>(previous);
            Set<String> create = new LinkedHashSet<>();
            try {
                for (String name : group.files()) {
                    Path target = serverDirectory.resolve(name);
                    // Only on start, a missing file is copied from a template. If there is no
                    // template, the name is marked for creation and removed from next, so the
                    // loader sees null and writes its defaults.
                    if (initial && Files.notExists(target)) {
                        // Шаблон берётся из defaultconfigs/hdws, иначе из config/hdws.
                        Path template = FMLPaths.GAMEDIR.get().resolve("defaultconfigs").resolve(DIR_NAME).resolve(name);
                        if (!Files.isRegularFile(template)) template = file(name);
                        if (!Files.isRegularFile(template)) { create.add(name); next.remove(name); continue; }
                        Files.createDirectories(target.getParent());
                        Files.copy(template, target);
                    }
                    // Outside of start, a missing file throws. The group then keeps its previous
                    // documents.
                    if (!Files.isRegularFile(target)) throw new IOException("Missing config: " + target);
                    // The size is checked in bytes before parsing, at three bytes per allowed
                    // snapshot character.
                    if (Files.size(target) > MAX_SYNC_CHARS * 3L) throw new IOException("Config too large: " + target);
                    try (BufferedReader reader = Files.newBufferedReader(target)) {
                        JsonElement root = JsonParser.parseReader(reader);
                        if (!root.isJsonObject()) throw new IllegalArgumentException("Expected JSON object: " + name);
                        next.put(name, root.getAsJsonObject());
                    }
                }
                // The loader reads from next, and anything it writeJson's replaces entries in
                // next. Wrong value types throw here and lead to the catch below.
                withDocuments(next, () -> {
                    group.load().run();
                    if (discover && group.files().contains("gun_sizes.json")) GunSizeConfig.syncFromTaCZ();
                    if (discover && group.files().contains("gun_rarities.json")) RarityConfig.syncFromTaCZ();
                });
                // Снимок должен уместиться в лимит синхронизации.
                checkSnapshotSize(next);
                // Disk is written only after the load and the size check succeed. Files marked for
                // creation get the loader's document and never overwrite an existing file. In
                // discover mode, a file is rewritten only when the loader's document differs from
                // what is on disk.
                for (String name : group.files()) {
                    if (create.contains(name)) writeNew(serverDirectory.resolve(name), next.get(name));
                    else if (discover && !next.get(name).equals(readDocument(serverDirectory.resolve(name)))) {
                        Files.writeString(serverDirectory.resolve(name), GSON.toJson(next.get(name)));
                    }
                }
                active = Map.copyOf(next);
                // Compares resolved snapshots, so layoutRevision and the result change only on a
                // real difference.
                boolean different = !snapshot(next).equals(oldSnapshot);
                if (different && group.layout()) layoutRevision++;
                any |= different;
            } catch (Exception e) {
                // The group loader is run again against the previous documents, with
                // plate_armor.json taken from the pre-reload snapshot including its resolved
                // additions. remoteLoading is set for this re-run, and active is left as it was.
                Map<String, JsonObject> rollback = new LinkedHashMap<>(previous);
                rollback.put("plate_armor.json", oldSnapshot.getAsJsonObject("plate_armor.json"));
                remoteLoading.set(true);
                try { withDocuments(rollback, group.load()); } finally { remoteLoading.remove(); }
                LOGGER.warn("HDWS: {} не применены; сохранены последние рабочие настройки: {}", group.files(), e.toString());
            }
        }
        return any;
    }

    private static JsonObject readDocument(Path path) throws IOException {
        // Gson's getAsJsonObject throws if the root is not an object, so callers get an exception
        // rather than null.
        try (BufferedReader reader = Files.newBufferedReader(path)) { return JsonParser.parseReader(reader).getAsJsonObject(); }
    }

    private static void writeNew(Path path, JsonObject root) throws IOException {
        Files.createDirectories(path.getParent());
        // CREATE_NEW throws if the file already exists, so this never replaces a file.
        Files.writeString(path, GSON.toJson(root), StandardOpenOption.CREATE_NEW);
    }

    /**
     * Binds the map to the current thread for the action and always unbinds it afterwards, even
     * when the action throws.
     */
    private static void withDocuments(Map<String, JsonObject> documents, Runnable action) {
        loading.set(documents);
        try { action.run(); } finally { loading.remove(); }
    }

    private static void checkSnapshotSize(Map<String, JsonObject> documents) {
        // Measures the compact JSON string of the resolved snapshot, which is the form that is
        // synced.
        if (snapshot(documents).toString().length() > MAX_SYNC_CHARS) throw new IllegalArgumentException("HDWS server config snapshot is too large");
    }

    private static JsonObject snapshot(Map<String, JsonObject> documents) {
        JsonObject root = new JsonObject();
        // Deep copies keep callers from changing the active documents. Only the plate armor entry
        // is extended, by PlateArmorConfig.addResolved.
        documents.forEach((name, value) -> root.add(name, value.deepCopy()));
        JsonObject plate = root.getAsJsonObject("plate_armor.json");
        if (plate != null) PlateArmorConfig.addResolved(plate);
        return root;
    }

    public static synchronized JsonObject snapshot() { return snapshot(active); }

    /**
     * Ignored while this side runs its own server configs. The key set must equal SERVER_FILES
     * exactly, and each value must be an object.
     */
    public static synchronized void applyRemoteSnapshot(JsonObject root) {
        if (serverDirectory != null) return;
        if (!root.keySet().equals(SERVER_FILES)) throw new IllegalArgumentException("Incomplete HDWS config snapshot");
        Map<String, JsonObject> next = new LinkedHashMap<>();
        for (String name : SERVER_FILES) next.put(name, root.getAsJsonObject(name).deepCopy());
        Map<String, JsonObject> previous = active;
        remoteLoading.set(true);
        try {
            // All groups are loaded as remote. If any loader throws, every group is reloaded from
            // the previous documents and the error is rethrown, leaving active unchanged.
            withDocuments(next, () -> GROUPS.forEach(g -> g.load().run()));
            active = Map.copyOf(next);
            layoutRevision++;
        } catch (RuntimeException e) {
            withDocuments(new LinkedHashMap<>(previous), () -> GROUPS.forEach(g -> g.load().run()));
            throw e;
        } finally { remoteLoading.remove(); }
    }

    /** Однократно переносит имеющиеся пользовательские файлы из старых мест в config/hdws/. */
    public static synchronized void bootstrap() {
        // A failure to create the folder is only logged. Each migration below handles its own
        // errors, so one failure does not stop the rest.
        try {
            Files.createDirectories(dir());
        } catch (IOException e) {
            LOGGER.error("HDWS config: не удалось создать {}: {}", dir(), e.toString());
        }
        migrateJson("gear_item_sizes.json");
        migrateJson("gun_sizes.json");
        migrateJson("gun_size_defaults.json");
        migrateJson("consumable_slot.json");
        migrateJson("plate_armor.json");
        migrateWeaponDelaysToml();
        migrateItemUseToml();
        deleteQuietly("hdws-common.toml");
    }

    /** Переносит config/NAME → config/hdws/NAME, если целевого файла ещё нет. */
    private static void migrateJson(String name) {
        // Runs only when a legacy file exists in the config root. An existing target in
        // config/hdws wins, and the legacy copy is then deleted.
        Path legacy = FMLPaths.CONFIGDIR.get().resolve(name);
        if (!Files.isRegularFile(legacy)) return;
        try {
            if (!Files.exists(file(name))) {
                Files.move(legacy, file(name));
                LOGGER.info("HDWS config: {} перенесён из config/ в config/hdws/", name);
            } else {
                // В целевой папке уже есть файл: старый удаляется.
                Files.deleteIfExists(legacy);
                LOGGER.info("HDWS config: устаревший config/{} удалён (используется config/hdws/{})", name, name);
            }
        } catch (IOException e) {
            LOGGER.warn("HDWS config: миграция {} не удалась: {}", name, e.toString());
        }
    }

    /** Разбирает старый hdws-weapon-delays.toml: defaultDelay → дефолт оружия, customDelays → задержки предметов. */
    private static void migrateWeaponDelaysToml() {
        // Keys are searched at any depth. Each customDelays entry is split at the last '=', so
        // "x:y=40" gives id "x:y" and 40 ticks. Entries without '=' or starting with '=' are
        // skipped, as are those with a non-numeric tail.
        Path legacy = FMLPaths.CONFIGDIR.get().resolve("hdws-weapon-delays.toml");
        if (!Files.isRegularFile(legacy)) return;
        try {
            Config toml;
            try (BufferedReader reader = Files.newBufferedReader(legacy)) { toml = new TomlParser().parse(reader); }
            Integer defaultTicks = findIntDeep(toml, "defaultDelay");
            if (defaultTicks != null) EquipDelays.migrateWeaponDefault(defaultTicks);
            List<String> custom = new ArrayList<>();
            collectStringListDeep(toml, "customDelays", custom);
            for (String entry : custom) {
                int eq = entry.lastIndexOf('=');
                if (eq <= 0) continue;
                try { EquipDelays.migrateItemDelay(entry.substring(0, eq).trim(),
                        Integer.parseInt(entry.substring(eq + 1).trim())); }
                catch (NumberFormatException ignored) { /* кривая строка не ломает миграцию */ }
            }
            // The legacy file is deleted only after the templates are written. Any exception moves
            // it to config/hdws/legacy instead.
            persistMigratedTemplates(List.of("weapon_delays.json", "item_delays.json"), EquipDelays::load);
            // Миграция прошла: старый файл больше не нужен.
            Files.deleteIfExists(legacy);
            LOGGER.info("HDWS config: hdws-weapon-delays.toml перенесён в weapon_delays.json + item_delays.json");
        } catch (Exception e) {
            LOGGER.warn("HDWS config: не удалось разобрать hdws-weapon-delays.toml ({}), файл убран в config/hdws/legacy/", e.toString());
            moveToLegacy(legacy);
        }
    }

    /** Разбирает старый hdws-item-use.toml: comboWindowTicks + списки мгновенных и автоиспользуемых предметов. */
    private static void migrateItemUseToml() {
        // comboWindowTicks may be absent, and then null is passed on. Lists found in several
        // tables are merged.
        Path legacy = FMLPaths.CONFIGDIR.get().resolve("hdws-item-use.toml");
        if (!Files.isRegularFile(legacy)) return;
        try {
            Config toml;
            try (BufferedReader reader = Files.newBufferedReader(legacy)) { toml = new TomlParser().parse(reader); }
            Integer combo = findIntDeep(toml, "comboWindowTicks");
            List<String> instant = new ArrayList<>();
            List<String> auto = new ArrayList<>();
            collectStringListDeep(toml, "instantUseItems", instant);
            collectStringListDeep(toml, "autoUseItems", auto);
            WheelItemsConfig.migrateDefaults(combo, instant, auto);
            persistMigratedTemplates(List.of("wheel_use.json"), WheelItemsConfig::load);
            // Миграция прошла: старый файл больше не нужен.
            Files.deleteIfExists(legacy);
            LOGGER.info("HDWS config: hdws-item-use.toml перенесён в wheel_use.json");
        } catch (Exception e) {
            LOGGER.warn("HDWS config: не удалось разобрать hdws-item-use.toml ({}), файл убран в config/hdws/legacy/", e.toString());
            moveToLegacy(legacy);
        }
    }

    /**
     * Reads the existing config/hdws copies of these server files, runs the loader with them bound
     * so its writes land in the map, and then creates only the files that do not exist yet.
     */
    private static void persistMigratedTemplates(List<String> names, Runnable loader) throws IOException {
        Map<String, JsonObject> templates = new LinkedHashMap<>();
        for (String name : names) if (Files.isRegularFile(file(name))) templates.put(name, readDocument(file(name)));
        withDocuments(templates, loader);
        for (String name : names) if (Files.notExists(file(name))) writeNew(file(name), templates.get(name));
    }

    /** Убирает устаревший файл из корня config/ в config/hdws/legacy/. */
    private static void deleteQuietly(String name) {
        Path legacy = FMLPaths.CONFIGDIR.get().resolve(name);
        if (Files.isRegularFile(legacy)) {
            moveToLegacy(legacy);
            LOGGER.info("HDWS config: устаревший config/{} убран из корня", name);
        }
    }

    /** Переносит устаревший файл конфигурации в {@code config/hdws/legacy/} вместо удаления. */
    private static void moveToLegacy(Path legacy) {
        // REPLACE_EXISTING means an earlier legacy copy with the same name is overwritten.
        try {
            Path legacyDir = dir().resolve("legacy");
            Files.createDirectories(legacyDir);
            Files.move(legacy, legacyDir.resolve(legacy.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("HDWS config: не удалось убрать {} из корня config/: {}",
                    legacy.getFileName(), e.toString());
        }
    }

    /** Ищет значение ключа на любом уровне таблицы (ключи верхнего уровня TOML живут в секции). */
    private static Integer findIntDeep(Config config, String key) {
        // Checks this table first, then searches subtables depth-first in map order, and the first
        // numeric hit wins. A non-number under the key is skipped, and intValue truncates, so 12.7
        // gives 12.
        Object direct = config.get(key);
        if (direct instanceof Number number) return number.intValue();
        for (Object value : config.valueMap().values()) {
            if (value instanceof Config sub) {
                Integer found = findIntDeep(sub, key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Ищет таблицу TOML по имени на любом уровне. */
    private static Config findTableDeep(Config config, String key) {
        Object direct = config.get(key);
        if (direct instanceof Config table) return table;
        for (Object value : config.valueMap().values()) {
            if (value instanceof Config sub) {
                Config found = findTableDeep(sub, key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectStringListDeep(Config config, String key, List<String> out) {
        // Unlike findIntDeep, every subtable branch is searched and its matches are appended. A
        // list found at one level ends the search below that level. Null elements are dropped, and
        // the others are stringified.
        Object direct = config.get(key);
        if (direct instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(String.valueOf(o));
            return;
        }
        for (Object value : config.valueMap().values()) {
            if (value instanceof Config sub) collectStringListDeep(sub, key, out);
        }
    }

    // ---- общие JSON-хелперы для всех HDWS-настроек ----

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Читает JSON-объект настроек по имени файла: серверные — из активного набора, прочие — из {@code config/hdws/}. null — файла нет или он сломан (значения тогда берутся по умолчанию). */
    public static JsonObject readJson(String name) {
        // Server names never touch disk. A deep copy is returned so the loader's edits cannot
        // change the active or loading map. For other names, a parse error is logged and a
        // non-object root gives null.
        if (SERVER_FILES.contains(name)) {
            Map<String, JsonObject> source = loading.get();
            JsonObject document = (source == null ? active : source).get(name);
            return document == null ? null : document.deepCopy();
        }
        Path path = file(name);
        if (!Files.isRegularFile(path)) return null;
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            JsonElement element = JsonParser.parseReader(reader);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            LOGGER.error("HDWS config: {} повреждён ({}) — применены значения по умолчанию", name, e.toString());
            return null;
        }
    }

    /** Записывает JSON-объект настроек в {@code config/hdws/} (создавая папку); серверные — только в загружаемый набор. */
    public static void writeJson(String name, JsonObject root) {
        // A server name written outside withDocuments throws. Other names are written
        // pretty-printed, and an IO error is only logged.
        if (SERVER_FILES.contains(name)) {
            Map<String, JsonObject> target = loading.get();
            if (target == null) throw new IllegalStateException("Server configs are written only by their lifecycle: " + name);
            target.put(name, root.deepCopy());
            return;
        }
        try {
            Files.createDirectories(dir());
            Files.writeString(file(name), GSON.toJson(root));
        } catch (IOException e) {
            LOGGER.error("HDWS config: не удалось записать {}: {}", name, e.toString());
        }
    }

    /** Неотрицательное целое поле JSON-объекта; отсутствует или не число → fallback (при загрузке неверное значение — ошибка). */
    public static int jsonInt(JsonObject object, String key, int fallback) {
        // While loading, a present value must be an exact integer or this throws. Negatives are
        // clamped to 0 in both modes, so -5 gives 0, and 2.5 throws only while loading.
        JsonElement e = object.get(key);
        if (loading.get() != null && e != null) return Math.max(jsonInteger(e), 0);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? Math.max(e.getAsInt(), 0) : fallback;
    }

    /** Exact integer only: fractional or out-of-range values and non-numbers throw instead of being rounded or coerced. */
    public static int jsonInteger(JsonElement value) {
        // BigDecimal.intValueExact throws for any fraction or anything outside the int range: 3.0
        // gives 3, while 3.5 and 3000000000 throw.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected integer: " + value);
        }
        return value.getAsBigDecimal().intValueExact();
    }

    /** Булево поле JSON-объекта; отсутствует или не bool → fallback. */
    public static boolean jsonBool(JsonObject object, String key, boolean fallback) {
        // While loading, a present non-boolean such as the string "true" throws. Otherwise it
        // falls back.
        JsonElement e = object.get(key);
        if (loading.get() != null && e != null && (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean())) {
            throw new IllegalArgumentException("Expected boolean: " + key);
        }
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : fallback;
    }

    /** Список строк из массива JSON-объекта; отсутствует или не массив → пустой список. */
    public static List<String> jsonStringList(JsonObject object, String key) {
        // Always returns a new list. While loading, a non-array or a non-string element throws;
        // otherwise such elements are skipped.
        List<String> out = new ArrayList<>();
        JsonElement e = object.get(key);
        if (loading.get() != null && e != null && !e.isJsonArray()) throw new IllegalArgumentException("Expected string array: " + key);
        if (e != null && e.isJsonArray()) for (JsonElement el : e.getAsJsonArray()) {
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) out.add(el.getAsString());
            else if (loading.get() != null) throw new IllegalArgumentException("Expected string in: " + key);
        }
        return out;
    }

    /** Вложенный JSON-объект; отсутствует или не объект → null. */
    public static JsonObject jsonObject(JsonObject object, String key) {
        // While loading, a present non-object throws. The returned object is the child element
        // itself, not a copy.
        JsonElement e = object.get(key);
        if (loading.get() != null && e != null && !e.isJsonObject()) throw new IllegalArgumentException("Expected object: " + key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
