/*
 * Declares the Forge config section stack_sizes, holding an on/off switch and a list of rule
 * strings for vanilla items. The static block builds the spec once through the builder and exposes
 * the instance as CONFIG and the spec as SPEC. Each list entry is checked with StackSizeRule.parse
 * against StackSizeManager.INVENTORY_HARD_MAX and must name an item in the minecraft namespace.
 */
package com.pribetor.hdws.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Конфиг переопределений размеров стаков для ванильных предметов.
 */
public final class VanillaStackSizeConfig {

    public static final VanillaStackSizeConfig CONFIG;
    public static final ForgeConfigSpec SPEC;

    public final ForgeConfigSpec.BooleanValue enabled;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> items;

    static {
        // configure calls the private constructor with a fresh builder and returns both the filled
        // instance and the finished spec.
        Pair<VanillaStackSizeConfig, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder().configure(VanillaStackSizeConfig::new);
        CONFIG = pair.getLeft();
        SPEC = pair.getRight();
    }

    private VanillaStackSizeConfig(ForgeConfigSpec.Builder builder) {
        // push and pop are paired so that both values nest under stack_sizes.
        builder.push("stack_sizes");
        enabled = builder.comment("Enable HDWS stack size overrides for vanilla Minecraft items.")
                .define("enabled", true);
        items = builder.comment(
                        "Supported formats:",
                        "  minecraft:item=64",
                        "  minecraft:item|nbt|{SomeTag:\"value\"}=16",
                        "  minecraft:item|name|Visible Name=8",
                        "More specific NBT/name rules override the generic item rule.")
                .defineListAllowEmpty(
                        "items",
                        List.of("minecraft:ender_pearl=64", "minecraft:snowball=64", "minecraft:egg=64"),
                        VanillaStackSizeConfig::validEntry);
        builder.pop();
    }

    private static boolean validEntry(Object value) {
        // Non-string entries fail. A string fails if it does not parse or its id namespace is not
        // minecraft, so modded ids are rejected here.
        if (!(value instanceof String raw)) return false;
        StackSizeRule rule = StackSizeRule.parse(raw, StackSizeManager.INVENTORY_HARD_MAX);
        return rule != null && rule.isVanilla();
    }
}
