/*
 * Decides whether an item may sit in the secondary weapon, knife or grenade slot by layering JSON
 * rules over the verdict of an existing check. load() reads equipment_slots.json, or writes a
 * default file first if it is missing. It maps each slot's section, found under any of its
 * aliases, to an immutable rule set, and publishes the result as a whole. allows() looks up the
 * rules by the GearSlot name and matches the stack against entry lists by item id, TaCZ gun id or
 * namespace wildcard.
 */
package com.pribetor.hdws.config;

import com.pribetor.hdws.gear.GearSlot;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Конфиг предметов оружейных/доп. слотов (2/3/4) из equipment_slots.json:
 *  - { "SECONDARY_WEAPON": { "useDefaultRules": true, "extraItems": [...], "deniedItems": [...] }, ...
 *
 * useDefaultRules — встроенные правила (пистолеты в слот 2, ножи в 3, гранаты в 4).
 * Записи: "modid:item" | "tacz:<gunId>" | "modid:*" (мод целиком).
 * Приоритет запрета: deniedItems всегда побеждают.
 *
 * Если секции для слота нет, действует вердикт существующей проверки.
 */
public final class EquipmentSlotsConfig {
    public static final String FILE = "equipment_slots.json";
    /**
     * SLOT_KEYS is index-aligned with SLOT_ALIASES. Its entries must equal GearSlot names, because
     * allows() looks rules up by slot.name().
     */
    private static final String[] SLOT_KEYS = {"SECONDARY_WEAPON", "KNIFE", "GRENADE"};

    /** Допустимые имена секции для каждого слота; берётся первая найденная. */
    private static final String[][] SLOT_ALIASES = {
            { "SECONDARY_WEAPON", "SECONDARY", "SEC" },
            { "KNIFE" },
            { "GRENADE", "GRENADES" },
    };

    /**
     * Empty until load(), so allows() returns the caller's default verdict for every slot until
     * then.
     */
    private static volatile Map<String, Rules> rulesBySlot = Map.of();

    private record Rules(boolean useDefault, List<String> extra, List<String> denied) {}

    private EquipmentSlotsConfig() {}

    /**
     * @param defaultVerdict вердикт существующей проверки (поведение «без конфига»)
     * @return true — предмет слота разрешён; false — запрещён
     */
    public static boolean allows(GearSlot slot, ItemStack stack, boolean defaultVerdict) {
        if (slot == null || stack == null || stack.m_41619_()) {
            return defaultVerdict;
        }
        // Only slots listed in SLOT_KEYS can have rules; any other slot keeps the default verdict.
        Rules rules = rulesBySlot.get(slot.name());
        if (rules == null) {
            return defaultVerdict;
        }
        // Order matters: denial is checked first, then the default verdict if useDefaultRules is
        // on, then extraItems. For example, with useDefaultRules false, an item the default check
        // allows but that is not in extraItems is refused.
        if (matchesAny(rules.denied, stack)) {
            return false;
        }
        if (rules.useDefault && defaultVerdict) {
            return true;
        }
        return matchesAny(rules.extra, stack);
    }

    /**
     * Synchronized, and the new rules are built in a local map that is published only at the end.
     * A slot with no section under any alias gets no entry, so it falls back to the default
     * verdict.
     */
    public static synchronized void load() {
        Map<String, Rules> next = new HashMap<>();
        JsonObject root = HdwsConfig.readJson(FILE);
        if (root == null) {
            root = new JsonObject();
            root.addProperty("__comment", "HDWS: предметы слотов 2/3/4. useDefaultRules — встроенные правила (PISTOL/нож/граната); extraItems — доп. разрешённые; deniedItems — жёсткий запрет. Записи: \"modid:item\" | \"tacz:<gunId>\" | \"modid:*\".");
            for (String key : SLOT_KEYS) {
                JsonObject slot = new JsonObject();
                slot.addProperty("useDefaultRules", true);
                slot.add("extraItems", new JsonArray());
                slot.add("deniedItems", new JsonArray());
                root.add(key, slot);
            }
            HdwsConfig.writeJson(FILE, root);
        }
        for (int i = 0; i < SLOT_KEYS.length; i++) {
            JsonObject slot = null;
            // Aliases are tried in order, and the first object found is used. For example, with
            // both "SECONDARY" and "SEC" present, "SECONDARY" wins and "SEC" is ignored.
            for (String alias : SLOT_ALIASES[i]) {
                slot = HdwsConfig.jsonObject(root, alias);
                if (slot != null) {
                    break;
                }
            }
            if (slot == null) {
                continue;
            }
            // Rules are always stored under the canonical key, whichever alias supplied them. A
            // missing useDefaultRules counts as true.
            next.put(SLOT_KEYS[i], new Rules(
                    HdwsConfig.jsonBool(slot, "useDefaultRules", true),
                    List.copyOf(HdwsConfig.jsonStringList(slot, "extraItems")),
                    List.copyOf(HdwsConfig.jsonStringList(slot, "deniedItems"))));
        }
        rulesBySlot = Map.copyOf(next);
        HdwsConfig.LOGGER.info("HDWS: equipment_slots.json — секций {}", rulesBySlot.size());
    }

    /**
     * Blank entries are skipped and every entry is trimmed before matching. The first match ends
     * the scan.
     */
    private static boolean matchesAny(List<String> entries, ItemStack stack) {
        for (String raw : entries) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            if (matches(raw.trim(), stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String entry, ItemStack stack) {
        // First test: treat the entry as an item id and compare it with the stack's item.
        ResourceLocation id = ResourceLocation.m_135820_(entry);
        if (id != null) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item != null && stack.m_150930_(item)) {
                return true;
            }
        }
        // Second test: compare the entry with the gun id string. For example, "tacz:ak47" matches
        // a gun with that gun id even when no item is registered under that name.
        ResourceLocation gunId = EquipDelays.gunIdOf(stack);
        if (gunId != null && entry.equals(gunId.toString())) {
            return true;
        }
        // Wildcard test: "tacz:*" yields namespace "tacz", which matches if either the item's
        // registry id or the gun id uses that namespace.
        if (entry.endsWith(":*")) {
            String namespace = entry.substring(0, entry.length() - 2);
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (key != null && key.m_135827_().equals(namespace)) {
                return true;
            }
            if (gunId != null && gunId.m_135827_().equals(namespace)) {
                return true;
            }
        }
        return false;
    }
}
