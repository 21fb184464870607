/*
 * Defines a Forge config spec with a default weapon switch delay and a list of per-item overrides,
 * and getDelay resolves an item's delay from both values.
 */
package com.pribetor.hdws.gear;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

public class WeaponDelayConfig {

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;
    
    public static ForgeConfigSpec.IntValue DEFAULT_DELAY;
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> CUSTOM_DELAYS;

    static {
        BUILDER.push("Weapon Switch Delays");

        DEFAULT_DELAY = BUILDER
                .comment("Default delay in ticks (20 ticks = 1 second) for any weapon without a custom delay.")
                .defineInRange("defaultDelay", 15, 1, 100);

        CUSTOM_DELAYS = BUILDER
                .comment("Custom delays for specific items. Format: 'modid:item_id=ticks'",
                         "Example: 'minecraft:netherite_sword=30'")
                .defineList("customDelays", Collections.singletonList("minecraft:netherite_sword=30"), obj -> obj instanceof String);

        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    /**
     * Scans the overrides in order and returns the first entry whose id matches exactly;
     * "minecraft:netherite_sword=30" gives 30. An entry must split into exactly two parts on "=".
     * A number that fails to parse moves the scan on to later entries and then to the default.
     * Unregistered items get the default.
     */
    public static int getDelay(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        if (id == null) {
            return DEFAULT_DELAY.get();
        }

        String idString = id.toString();
        for (Object entryObj : CUSTOM_DELAYS.get()) {
            if (entryObj instanceof String) {
                String entry = (String) entryObj;
                String[] parts = entry.split("=");
                if (parts.length == 2 && parts[0].trim().equals(idString)) {
                    try {
                        return Integer.parseInt(parts[1].trim());
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return DEFAULT_DELAY.get();
    }
}
