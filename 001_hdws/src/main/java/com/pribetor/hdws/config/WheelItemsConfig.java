/*
 * Holds the radial wheel settings read from wheel_use.json: a combo window in ticks and two item
 * lists used for the instant-use and auto-use checks. load reads the file, or writes a new one
 * from pending migrated values or built-in defaults. It then publishes the window and immutable
 * sets through volatile fields that readers use without locking. Values from migrateDefaults take
 * effect only if they are set before the load that creates the file, because every load clears
 * them. isInstantUse and isAutoUse share one matcher over the registry id of the stack's item.
 */
package com.pribetor.hdws.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Поведение радиального колеса (файл {@code wheel_use.json}):
 * <ul>
 *   <li>{@code comboWindowTicks} — окно комбинации в тиках, 0..20 (по умолчанию 4).</li>
 *   <li>{@code instantUseItems} — предметы мгновенного использования.
 *       Пример: {@code minecraft:splash_potion}.</li>
 *   <li>{@code autoUseItems} — предметы автоиспользования.</li>
 * </ul>
 * Формат записи: {@code "modid:item"} (точное совпадение id), {@code "modid:*"} (весь неймспейс)
 * или токен без двоеточия (неймспейс или вхождение в path).
 */
public final class WheelItemsConfig {

    public static final String FILE = "wheel_use.json";

    /**
     * Volatile so that reads from other threads see the values load replaces; each set is swapped
     * whole, never changed in place.
     */
    private static volatile int comboWindowTicks = 4;
    private static volatile Set<String> instantUseItems = Set.of("minecraft:splash_potion");
    private static volatile Set<String> autoUseItems = Set.of("zerocontact");

    /**
     * Set by migrateDefaults and read and cleared by load; null means the built-in default is
     * used.
     */
    private static Integer pendingComboWindow;
    private static List<String> pendingInstantUse;
    private static List<String> pendingAutoUse;

    private WheelItemsConfig() {}

    public static int comboWindowTicks() { return comboWindowTicks; }

    public static boolean isInstantUse(ItemStack stack) {
        return matches(instantUseItems, stack);
    }

    public static boolean isAutoUse(ItemStack stack) {
        return matches(autoUseItems, stack);
    }

    /** Значения по умолчанию для файла, если {@link #load()} будет создавать его заново. */
    static void migrateDefaults(Integer comboWindow, List<String> instantUse, List<String> autoUse) {
        pendingComboWindow = comboWindow;
        pendingInstantUse = instantUse;
        pendingAutoUse = autoUse;
    }

    public static synchronized void load() {
        // A null result means there is no usable file, so a fresh one is written with the pending
        // or default values.
        JsonObject root = HdwsConfig.readJson(FILE);
        if (root == null) {
            root = new JsonObject();
            root.addProperty("__comment",
                    "HDWS: радиальное колесо. comboWindowTicks 0..20; "
                    + "instantUseItems/autoUseItems: \"modid:item\" | \"modid:*\" | \"токен\" "
                    + "(неймспейс или вхождение в path).");
            root.addProperty("comboWindowTicks",
                    pendingComboWindow != null ? pendingComboWindow : 4);
            root.add("instantUseItems",
                    stringArray(pendingInstantUse != null ? pendingInstantUse : List.of("minecraft:splash_potion")));
            root.add("autoUseItems",
                    stringArray(pendingAutoUse != null ? pendingAutoUse : List.of("zerocontact")));
            HdwsConfig.writeJson(FILE, root);
        }
        // The value is read back from root even when the file was just created, so both paths keep
        // it in 0..20: 35 becomes 20 and -3 becomes 0.
        comboWindowTicks = Mth.m_14045_(HdwsConfig.jsonInt(root, "comboWindowTicks", 4), 0, 20);
        // Set.copyOf gives an immutable set and drops duplicate entries.
        instantUseItems = Set.copyOf(HdwsConfig.jsonStringList(root, "instantUseItems"));
        autoUseItems = Set.copyOf(HdwsConfig.jsonStringList(root, "autoUseItems"));

        // Pending values are cleared after every load, so they only shape a file created by the
        // next load after migrateDefaults.
        pendingComboWindow = null;
        pendingInstantUse = null;
        pendingAutoUse = null;
        HdwsConfig.LOGGER.info("HDWS: wheel_use.json — комбо {}т, instant {}, auto {}",
                comboWindowTicks, instantUseItems.size(), autoUseItems.size());
    }

    private static JsonArray stringArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /**
     * An entry matches in three ways: the full id string is equal; a modid:* entry has the same
     * namespace; or a colon-free token equals the namespace or occurs in the path. For
     * minecraft:splash_potion, the entries minecraft:*, minecraft, potion and splash all match.
     */
    private static boolean matches(Set<String> entries, net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return false;
        String full = id.toString();
        for (String raw : entries) {
            // Blank entries are skipped, since an empty trimmed token would be contained in every
            // path.
            if (raw == null || raw.isBlank()) continue;
            String e = raw.trim();
            if (e.equals(full)) return true;
            if (e.endsWith(":*")) {
                // For modid:*, the two-character suffix is cut off and the rest must equal the
                // namespace exactly.
                if (id.m_135827_().equals(e.substring(0, e.length() - 2))) return true;
            } else if (e.indexOf(':') < 0
                    && (id.m_135827_().equals(e) || id.m_135815_().contains(e))) {
                return true;
            }
        }
        // No entry matched. An entry with a colon that is neither the exact id nor a :* wildcard
        // always ends up here.
        return false;
    }
}
