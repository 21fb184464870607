/*
 * Maps an item stack to an equip delay in ticks, read from two JSON files. load() reads the files,
 * creating any missing one with defaults, and then publishes immutable maps. getEquipDelayTicks
 * reads those maps without locking. Stacks that carry a TaCZ gun id use the weapon file, and all
 * other items use the item file. Values staged through the migrate methods before a load are
 * written only into a file that load creates, and each load discards them afterwards. The category
 * lookup for guns can be replaced through setCategoryResolver.
 */
package com.pribetor.hdws.config;

import com.pribetor.hdws.gear.GunSizeConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Задержки доставания предметов экипировки — конфигами:
 *  - weapon_delays.json: по классу оружия TaCZ (GunIndex type: PISTOL/RIFLE/SMG/...) и/или по конкретному GunId;
 *  - item_delays.json:   по item id для прочих предметов (ножи, гранаты, кастом).
 *
 * Задержка хранится в "тиках сервера" (20 тиков = 1 секунда). Приоритет для оружия:
 * guns[gunId] → classes[категория TaCZ] → weapon_delays.default.
 * Если у пушки нет категории TaCZ, категория берётся из GunSizeConfig.
 *
 * Если файла нет, он создаётся с дефолтами.
 */
public final class EquipDelays {
    public static final String WEAPON_FILE = "weapon_delays.json";
    public static final String ITEM_FILE = "item_delays.json";

    /**
     * Values used before the first load and as fallbacks afterwards. They are volatile so that
     * readers on other threads see what load() publishes.
     */
    private static volatile int weaponDefault = 15;
    private static volatile int itemDefault = 6;
    /**
     * The maps stay empty until load(), so until then guns get weaponDefault and other items get
     * itemDefault. load() replaces each map whole, so a reader never sees one half filled.
     */
    private static volatile Map<String, Integer> gunDelays = Map.of();
    private static volatile Map<String, Integer> classDelays = Map.of();
    private static volatile Map<String, Integer> itemDelays = Map.of();

    /** Перенесённые значения, которые попадут в новые файлы при их создании. */
    private static Integer pendingWeaponDefault;
    /**
     * Keys are trimmed item ids and values are clamped to zero or more. load() clears this map
     * even when item_delays.json already existed, so those staged values are then dropped.
     */
    private static final Map<String, Integer> pendingItemDelays = new HashMap<>();

    /**
     * The default resolver asks TaCZ for the gun's type and falls back to GunSizeConfig.
     */
    private static volatile Function<ItemStack, String> categoryResolver = EquipDelays::taCzCategory;

    private EquipDelays() {}

    public static int getEquipDelayTicks(ItemStack stack) {
        // A null or empty stack gets the weapon default, not the item default.
        if (stack == null || stack.m_41619_()) {
            return weaponDefault;
        }
        // Предметы с gunId TaCZ — конфиг оружия.
        ResourceLocation gid = gunIdOf(stack);
        if (gid != null) {
            Integer byGun = gunDelays.get(gid.toString());
            if (byGun != null) {
                return byGun;
            }
            String category = categoryResolver.apply(stack);
            // The category is normalised the same way readIntMap normalises class keys. For
            // example, a resolver result of " rifle " becomes "RIFLE", which gives 15 ticks with
            // the generated file.
            Integer byClass = category == null ? null : classDelays.get(category.trim().toUpperCase(Locale.ROOT));
            // Нет точной записи — кулдаун именно оружия, не общий дефолт из item_delays.json.
            return byClass != null ? byClass : weaponDefault;
        }
        // Остальные предметы — item_delays.json: ножи, гранаты, кастом.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null) {
            Integer direct = itemDelays.get(id.toString());
            if (direct != null) {
                return direct;
            }
        }
        return itemDefault;
    }

    /** Заменяет источник категории оружия. */
    public static void setCategoryResolver(Function<ItemStack, String> resolver) {
        // A null resolver is ignored and the current one stays in place.
        if (resolver != null) {
            categoryResolver = resolver;
        }
    }

    /** GunId предмета из TaCZ, либо null для не-пушек (дальше — item-конфиг). */
    static ResourceLocation gunIdOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        if (stack.m_41720_() instanceof IGun iGun) {
            return iGun.getGunId(stack);
        }
        return null;
    }

    /** Сохраненная до миграции задержка оружия переносится в weapon_delays.json. */
    static void migrateWeaponDefault(int defaultTicks) {
        // Takes effect only if weapon_delays.json is missing at the next load(); otherwise the
        // existing file's default is used.
        pendingWeaponDefault = defaultTicks;
    }

    /** Сохраненная до миграции задержка предмета переносится в item_delays.json. */
    static void migrateItemDelay(String itemId, int ticks) {
        if (itemId != null && !itemId.isBlank()) {
            // Blank ids are skipped, and ids are trimmed. For example, (" mod:knife ", -5) is
            // staged as "mod:knife" → 0.
            pendingItemDelays.put(itemId.trim(), Math.max(ticks, 0));
        }
    }

    /**
     * Synchronized so that two reloads cannot interleave. Results are built in local maps and
     * assigned to the fields only after both files are read.
     */
    public static synchronized void load() {
        Map<String, Integer> gunsNext = new HashMap<>();
        Map<String, Integer> classesNext = new HashMap<>();
        Map<String, Integer> itemsNext = new HashMap<>();

        JsonObject weapon = HdwsConfig.readJson(WEAPON_FILE);
        // When readJson yields null, a default weapon file is built and written. Its default is
        // the migrated value if one was staged, otherwise 15.
        if (weapon == null) {
            weapon = new JsonObject();
            weapon.addProperty("__comment", "HDWS: задержка доставания оружия (тики, 20т=1с). Приоритет: guns -> classes -> default. classes — классы TaCZ (поле type GunIndex): PISTOL, RIFLE, SMG, SNIPER, SHOTGUN, MG, RPG. guns — конкретные GunId, напр. \"tacz:ak47\": 25.");
            weapon.addProperty("default", pendingWeaponDefault != null ? pendingWeaponDefault : 15);
            JsonObject classes = new JsonObject();
            classes.addProperty("PISTOL", 10);
            classes.addProperty("SMG", 12);
            classes.addProperty("RIFLE", 15);
            classes.addProperty("SHOTGUN", 20);
            classes.addProperty("SNIPER", 25);
            classes.addProperty("MG", 25);
            classes.addProperty("RPG", 25);
            weapon.add("classes", classes);
            weapon.add("guns", new JsonObject());
            HdwsConfig.writeJson(WEAPON_FILE, weapon);
        }
        // Reads the default from the same object whether it came from disk or was just built, with
        // 15 as the fallback if the key is absent.
        weaponDefault = HdwsConfig.jsonInt(weapon, "default", 15);
        // Class keys are upper-cased to match the normalised category. Gun keys are kept as
        // written, because they are compared with gunId.toString() exactly.
        readIntMap(HdwsConfig.jsonObject(weapon, "classes"), classesNext, true);
        readIntMap(HdwsConfig.jsonObject(weapon, "guns"), gunsNext, false);

        JsonObject items = HdwsConfig.readJson(ITEM_FILE);
        if (items == null) {
            items = new JsonObject();
            items.addProperty("__comment", "HDWS: задержка (тики, 20т=1с) для прочих предметов оружейных слотов 1..4 — ножи, гранаты, кастом. default = 6т (~0.3с). items — \"modid:item\": ticks.");
            items.addProperty("default", 6);
            JsonObject map = new JsonObject();
            // Migrated item delays seed the "items" map only in this freshly created file.
            if (!pendingItemDelays.isEmpty()) {
                pendingItemDelays.forEach(map::addProperty);
            }
            items.add("items", map);
            HdwsConfig.writeJson(ITEM_FILE, items);
        }
        itemDefault = HdwsConfig.jsonInt(items, "default", 6);
        readIntMap(HdwsConfig.jsonObject(items, "items"), itemsNext, false);

        // All three maps are published together after both files are parsed.
        gunDelays = Map.copyOf(gunsNext);
        classDelays = Map.copyOf(classesNext);
        itemDelays = Map.copyOf(itemsNext);
        pendingWeaponDefault = null;
        pendingItemDelays.clear();
        HdwsConfig.LOGGER.info("HDWS: задержки экипировки — оружие {}т (классов {}, пушек {}), предметы {}т (переопределений {})",
                weaponDefault, classDelays.size(), gunDelays.size(), itemDefault, itemDelays.size());
    }

    /**
     * Copies non-negative integer entries into out, with trimmed keys. Null values and negative
     * numbers are skipped. If two keys become equal after normalisation (for example "rifle" and
     * "RIFLE" in classes), the one later in the object overwrites the earlier.
     */
    private static void readIntMap(JsonObject obj, Map<String, Integer> out, boolean upperCaseKeys) {
        if (obj == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null) {
                continue;
            }
            int ticks = HdwsConfig.jsonInteger(value);
            if (ticks < 0) {
                continue;
            }
            String key = entry.getKey().trim();
            out.put(upperCaseKeys ? key.toUpperCase(Locale.ROOT) : key, ticks);
        }
    }

    /** Категория оружия из GunIndex TaCZ; иначе — из GunSizeConfig. */
    private static String taCzCategory(ItemStack stack) {
        // Non-guns have no category, so null is returned at once.
        ResourceLocation gunId = gunIdOf(stack);
        if (gunId == null) {
            return null;
        }
        // Catching Throwable also covers errors raised when the TaCZ API cannot be reached, not
        // only exceptions, so the GunSizeConfig fallback still runs.
        try {
            String t = TimelessAPI.getCommonGunIndex(gunId)
                    .map(idx -> idx.getType())
                    .orElse(null);
            // A missing or blank TaCZ type falls through to GunSizeConfig instead of returning an
            // empty category.
            if (t != null && !t.isBlank()) {
                return t.trim().toUpperCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
            // TaCZ API недоступен — фолбэк ниже.
        }
        try {
            String cat = GunSizeConfig.getCategory(gunId.toString());
            // A null or blank category from GunSizeConfig returns null, which sends the gun to
            // weaponDefault.
            if (cat == null || cat.isBlank()) {
                return null;
            }
            return cat.trim().toUpperCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
