package com.pribetor.hdws.rarity;

import com.pribetor.hdws.config.HdwsConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Лёгкий реестр редкости предметов. Хранится в двух JSON-конфигах:
 * gun_rarities.json и item_rarities.json.
 */
public final class RarityConfig {

    private RarityConfig() {}

    /** Карта id пушки (например "tacz:ak47") → редкость. */
    private static volatile Map<String, Rarity> guns = Map.of();
    /** Карта id предмета → редкость. */
    private static volatile Map<ResourceLocation, Rarity> items = Map.of();

    public static final String GUN_FILE = "gun_rarities.json";
    public static final String ITEM_FILE = "item_rarities.json";

    /** Значение по умолчанию для нового гана, которого нет в gun_rarities.json. */
    private static final Rarity DEFAULT_GUN_RARITY = Rarity.COMMON;

    /** Редкости по умолчанию для ваниль/свои предметы.
     *  Merged in {@link #load()} (any id missing from item_rarities.json is backfilled from here). */
    private static final Map<String, Rarity> BUILT_IN_ITEMS = new LinkedHashMap<>();
    static {
        // Б-категория: встроенные HDWS-предметы (хранилища/сейфы/апгрейды).
        BUILT_IN_ITEMS.put("hdws:zone_storage", Rarity.RARE);
        BUILT_IN_ITEMS.put("hdws:safe_crate", Rarity.UNCOMMON);
        BUILT_IN_ITEMS.put("hdws:pick_safe_crate", Rarity.UNCOMMON);
        BUILT_IN_ITEMS.put("hdws:mini_safe_crate", Rarity.UNCOMMON);
        BUILT_IN_ITEMS.put("hdws:storage_upgrade_1", Rarity.COMMON);
        BUILT_IN_ITEMS.put("hdws:storage_upgrade_2", Rarity.COMMON);
        BUILT_IN_ITEMS.put("hdws:storage_upgrade_3", Rarity.UNCOMMON);
        BUILT_IN_ITEMS.put("hdws:storage_upgrade_4", Rarity.UNCOMMON);
        BUILT_IN_ITEMS.put("hdws:storage_upgrade_5", Rarity.RARE);
        BUILT_IN_ITEMS.put("hdws:storage_upgrade_6", Rarity.RARE);
        BUILT_IN_ITEMS.put("hdws:storage_upgrade_7", Rarity.EPIC);
        BUILT_IN_ITEMS.put("hdws:storage_upgrade_8", Rarity.LEGENDARY);
        // А-категория: vanilla items explicitly mapped to a tier. Items not listed here (and not in
        // item_rarities.json) have no rarity: `of()` returns null for them.
        BUILT_IN_ITEMS.put("minecraft:dragon_egg", Rarity.MYTHIC);
        BUILT_IN_ITEMS.put("minecraft:ancient_debris", Rarity.MYTHIC);
        BUILT_IN_ITEMS.put("minecraft:nether_star", Rarity.LEGENDARY);
        BUILT_IN_ITEMS.put("minecraft:netherite_ingot", Rarity.LEGENDARY);
        BUILT_IN_ITEMS.put("minecraft:elytra", Rarity.LEGENDARY);
        BUILT_IN_ITEMS.put("minecraft:beacon", Rarity.LEGENDARY);
        BUILT_IN_ITEMS.put("minecraft:enchanted_golden_apple", Rarity.EPIC);
        BUILT_IN_ITEMS.put("minecraft:totem_of_undying", Rarity.EPIC);
        BUILT_IN_ITEMS.put("minecraft:heart_of_the_sea", Rarity.EPIC);
        BUILT_IN_ITEMS.put("minecraft:diamond", Rarity.EPIC);
        BUILT_IN_ITEMS.put("minecraft:emerald", Rarity.RARE);
        BUILT_IN_ITEMS.put("minecraft:gold_ingot", Rarity.COMMON);
        BUILT_IN_ITEMS.put("minecraft:experience_bottle", Rarity.COMMON);
    }

    /** (Перечитать) обе карты с диска. Seeds gun_rarities.json on first load (empty map —
     *  entries appear via {@link #syncFromTaCZ()}). Seeds item_rarities.json from
     *  {@link #BUILT_IN_ITEMS}, то есть file becomes a user-editable starting point. */
    public static synchronized void load() {
        // A missing gun file is created as an empty object so players have a file to edit. Gun
        // entries are added later by syncFromTaCZ().
        JsonObject gunRoot = HdwsConfig.readJson(GUN_FILE);
        if (gunRoot == null) {
            gunRoot = new JsonObject();
            HdwsConfig.writeJson(GUN_FILE, gunRoot);
        }
        // A missing item file is seeded with every built-in default, in declaration order, so the
        // defaults become editable entries.
        JsonObject itemRoot = HdwsConfig.readJson(ITEM_FILE);
        if (itemRoot == null) {
            itemRoot = new JsonObject();
            for (Map.Entry<String, Rarity> en : BUILT_IN_ITEMS.entrySet()) {
                itemRoot.addProperty(en.getKey(), en.getValue().name());
            }
            HdwsConfig.writeJson(ITEM_FILE, itemRoot);
        }

        // Both maps are built aside and swapped only at the end, so readers of the volatile fields
        // never see a half-loaded map. If any entry throws, the previously loaded maps stay in
        // use.
        Map<String, Rarity> nextGuns = new LinkedHashMap<>();
        Map<ResourceLocation, Rarity> nextItems = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> en : gunRoot.entrySet()) {
            // A key that does not parse as a resource location aborts the whole load. The key is
            // stored as written, not normalised, because of() looks guns up by the raw GunId
            // string.
            if (ResourceLocation.m_135820_(en.getKey()) == null) throw new IllegalArgumentException("Invalid gun id");
            nextGuns.put(en.getKey(), Rarity.parse(en.getValue().getAsString()));
        }
        for (Map.Entry<String, JsonElement> en : itemRoot.entrySet()) {
            ResourceLocation id = ResourceLocation.m_135820_(en.getKey());
            if (id == null) throw new IllegalArgumentException("Invalid item id");
            nextItems.put(id, Rarity.parse(en.getValue().getAsString()));
        }
        // Записи из файла не перезаписываем — уважаем правку игрока.
        BUILT_IN_ITEMS.forEach((itemId, rarity) ->
                nextItems.putIfAbsent(new ResourceLocation(itemId), rarity));
        // Map.copyOf gives immutable maps whose get(null) throws, which is why forGun() checks for
        // null first.
        guns = Map.copyOf(nextGuns);
        items = Map.copyOf(nextItems);
    }

    /** Pulls every registered TaCZ gun id, adds the missing ones with {@link #DEFAULT_GUN_RARITY},
     *  logs new ids, persists new entries back to disk and swaps the in-memory map. */
    public static synchronized void syncFromTaCZ() {
        // Starting from the loaded map keeps each existing gun's configured rarity. Only unknown
        // ids get the default.
        Map<String, Rarity> next = new LinkedHashMap<>(guns);
        boolean changed = false;
        try {
            for (Map.Entry<ResourceLocation, CommonGunIndex> entry : TimelessAPI.getAllCommonGunIndex()) {
                String gunId = entry.getKey().toString();
                if (next.containsKey(gunId)) continue;
                next.put(gunId, DEFAULT_GUN_RARITY);
                changed = true;
                HdwsConfig.LOGGER.info("[RarityConfig] New weapon added-\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430 \u043d\u043e\u0432\u0430\u044f \u043f\u0443\u0448\u043a\u0430: {} -> {}",
                        gunId, DEFAULT_GUN_RARITY);
            }
        } catch (Throwable t) {
            HdwsConfig.LOGGER.error("[RarityConfig] syncFromTaCZ didn't work-\u043d\u0435 \u0441\u0440\u0430\u0431\u043e\u0442\u0430\u043b", t);
        }
        // If the TaCZ scan fails midway, ids found before the failure are still saved, since only
        // the changed flag decides. The file is rewritten from the in-memory map, not merged with
        // what is on disk.
        if (changed) {
            JsonObject root = new JsonObject();
            next.forEach((id, rarity) -> root.addProperty(id, rarity.name()));
            HdwsConfig.writeJson(GUN_FILE, root);
            guns = Map.copyOf(next);
        }
    }

    /** Редкость предмета по его ItemStack. Для TaCZ-пушек читает NBT {@code GunId} (mapped via
     *  gun_rarities.json «id пушки → редкость»); для всего остального мапит предмет на id и смотрит
     *  item_rarities.json (with built-in defaults backfilled on load).
     *  @return редкость, или {@code null} если предмет не мапится ни на один id, который мы знаем. */
    public static Rarity of(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;

        CompoundTag tag = stack.m_41783_();
        // 8 = string tag type
        if (tag != null && tag.m_128425_("GunId", 8)) {
            return guns.get(tag.m_128461_("GunId"));
        }

        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return null;
        return items.get(id);
    }

    /** Редкость гана по его id. Возвращает {@code null} если id неизвестен. */
    public static Rarity forGun(String gunId) {
        if (gunId == null) return null;
        return guns.get(gunId);
    }
}
