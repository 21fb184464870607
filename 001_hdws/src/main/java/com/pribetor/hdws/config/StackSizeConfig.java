/*
 * Loads per-item stack-size overrides from two JSON files in the Forge config folder, one for
 * minecraft items and one for all others, and answers lookups of an item's stack size. load writes
 * each file with defaults when it is absent and parses it with Gson. It keeps an enabled flag per
 * file and builds an unmodifiable map of ids to sizes clamped to 1..64. resolve picks the map by
 * the namespace of the item's id, and falls back to the caller's size when the item, its id, the
 * switch or the entry is missing.
 */
package com.pribetor.hdws.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class StackSizeConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private static final String VANILLA_FILE = "hdws_stack_sizes_vanilla.json";
    private static final String MODDED_FILE = "hdws_stack_sizes_modded.json";

    /**
     * Upper bound for every loaded size; loading also raises sizes to at least 1.
     */
    public static final int MAX_SAFE_STACK = 64;

    /**
     * Flags and maps are volatile, and each map is replaced whole, so a thread calling resolve
     * sees either the old map or the new one, never a partly filled one.
     */
    private static volatile boolean vanillaEnabled = true;
    private static volatile boolean moddedEnabled = true;

    private static volatile Map<ResourceLocation, Integer> vanilla = Collections.emptyMap();
    private static volatile Map<ResourceLocation, Integer> modded = Collections.emptyMap();

    private StackSizeConfig() {
    }

    public static void load() {
        Path configDir = FMLPaths.CONFIGDIR.get();

        // loadFile also sets the matching enabled flag as a side effect, so these calls are what
        // refresh the switches.
        vanilla = loadFile(configDir.resolve(VANILLA_FILE), true, StackSizeDefaults.vanilla());
        modded = loadFile(configDir.resolve(MODDED_FILE), false, StackSizeDefaults.modded());

        LOGGER.info("HDWS stack sizes loaded: vanilla={}, modded={}", vanilla.size(), modded.size());
    }

    public static int resolve(Item item, int original) {
        if (item == null) {
            return original;
        }

        // Looks the item up in a built-in registry to get its id; a null id returns the original
        // size.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);

        if (id == null) {
            return original;
        }

        Integer custom;

        // Ids in the minecraft namespace read only the vanilla map and switch; every other
        // namespace reads the modded ones.
        if ("minecraft".equals(id.m_135827_())) {
            if (!vanillaEnabled) {
                return original;
            }

            custom = vanilla.get(id);
        } else {
            if (!moddedEnabled) {
                return original;
            }

            custom = modded.get(id);
        }

        if (custom == null) {
            return original;
        }

        // A configured size replaces the original outright, whether larger or smaller, e.g. 16 for
        // an item whose original is 64.
        return custom;
    }

    private static Map<ResourceLocation, Integer> loadFile(
            Path path,
            boolean expectVanilla,
            Map<String, Integer> defaults
    ) {
        // If writing the defaults fails, the read below throws, the error is logged, and the
        // result is an empty map.
        ensureExists(path, defaults);

        try (Reader reader = Files.newBufferedReader(path)) {
            ConfigData data = GSON.fromJson(reader, ConfigData.class);

            // An empty file parses to null; that case returns no rules and leaves the enabled flag
            // as it was.
            if (data == null) {
                return Collections.emptyMap();
            }

            if (expectVanilla) {
                vanillaEnabled = data.enabled;
            } else {
                moddedEnabled = data.enabled;
            }

            Map<ResourceLocation, Integer> result = new LinkedHashMap<>();

            if (data.items == null) {
                return Collections.unmodifiableMap(result);
            }

            for (Map.Entry<String, Integer> entry : data.items.entrySet()) {
                // Keys that cannot be parsed into an id come back null; they are logged and
                // skipped.
                ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());

                if (id == null) {
                    LOGGER.warn("HDWS stack config: invalid item id '{}'", entry.getKey());
                    continue;
                }

                boolean minecraft = "minecraft".equals(id.m_135827_());

                // An id belonging to the other file is skipped with a warning, e.g.
                // 'minecraft:egg' in the modded file.
                if (expectVanilla != minecraft) {
                    LOGGER.warn("HDWS stack config: '{}' is in wrong config file", id);
                    continue;
                }

                Integer raw = entry.getValue();

                // A JSON null value gives no size and is skipped without a warning.
                if (raw == null) {
                    continue;
                }

                // Clamp examples: 0 becomes 1, 100 becomes 64, and 16 stays 16.
                int size = Math.max(1, Math.min(MAX_SAFE_STACK, raw));

                result.put(id, size);
            }

            return Collections.unmodifiableMap(result);
        } catch (Exception e) {
            LOGGER.error("HDWS: failed to load stack config {}", path, e);
            return Collections.emptyMap();
        }
    }

    private static void ensureExists(Path path, Map<String, Integer> defaults) {
        if (Files.exists(path)) {
            return;
        }

        try {
            // Parent folders are created first, so the writer does not fail when the config folder
            // is new.
            Files.createDirectories(path.getParent());

            ConfigData data = new ConfigData();
            data.enabled = true;
            data.items = new LinkedHashMap<>(defaults);

            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            LOGGER.error("HDWS: failed to create default stack config {}", path, e);
        }
    }

    /**
     * Gson target; a file that omits enabled or items keeps these initial values, while an
     * explicit null for items is handled by the check in loadFile.
     */
    private static final class ConfigData {
        boolean enabled = true;
        Map<String, Integer> items = new LinkedHashMap<>();
    }
}
