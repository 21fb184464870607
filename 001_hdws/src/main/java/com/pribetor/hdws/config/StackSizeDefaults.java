/*
 * Supplies the default stack sizes written into new JSON stack config files: three vanilla items
 * at 64, and nothing for modded items.
 */
package com.pribetor.hdws.config;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StackSizeDefaults {
    private StackSizeDefaults() {
    }

    public static Map<String, Integer> vanilla() {
        // A new LinkedHashMap on each call keeps the written order and lets callers change it
        // freely.
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("minecraft:ender_pearl", 64);
        map.put("minecraft:snowball", 64);
        map.put("minecraft:egg", 64);
        return map;
    }

    public static Map<String, Integer> modded() {
        return new LinkedHashMap<>();
    }
}
