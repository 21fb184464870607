/*
 * Holds the server's equipment grid size, which load reads from inventory.json through HdwsConfig
 * and which any thread can read through the two getters. If no JSON is read, load writes a default
 * 8x10 file first. Each dimension is then kept between MIN and MAX, which matches the 4..16 range
 * the file's own comment states.
 */
package com.pribetor.hdws.config;

import com.google.gson.JsonObject;

import net.minecraft.util.Mth;

public final class InventorySizeConfig {
    public static final String FILE = "inventory.json";
    public static final int MIN = 4;
    public static final int MAX = 16;
    /**
     * Volatile, so values set by load are seen by threads that only call the getters; 8x10 applies
     * until load runs.
     */
    private static volatile int gridWidth = 8;
    private static volatile int gridHeight = 10;

    private InventorySizeConfig() {
    }

    public static int gridWidth() {
        return gridWidth;
    }

    public static int gridHeight() {
        return gridHeight;
    }

    public static synchronized void load() {
        JsonObject json = HdwsConfig.readJson(FILE);
        if (json == null) {
            json = new JsonObject();
            json.addProperty("__comment", "HDWS: серверная вместимость сетки (колонки/строки), диапазон 4..16. Размеры синхронизируются; видимая область 8x10, CELL=42, лишние ячейки доступны прокруткой.");
            json.addProperty("gridWidth", 8);
            json.addProperty("gridHeight", 10);
            HdwsConfig.writeJson(FILE, json);
        }
        // A missing key falls back to its default before the bounds apply, so 20 ends up as 16 and
        // 2 as 4.
        gridWidth = Mth.m_14045_(HdwsConfig.jsonInt(json, "gridWidth", 8), MIN, MAX);
        gridHeight = Mth.m_14045_(HdwsConfig.jsonInt(json, "gridHeight", 10), MIN, MAX);
        HdwsConfig.LOGGER.info("HDWS: сетка снаряжения {}x{}", gridWidth, gridHeight);
    }
}
