/*
 * Declares a Forge config spec with a stack_sizes section that holds an on/off switch and a list
 * of modded stack-size rule strings. The static block builds the spec and this instance in one
 * pass. Each list entry is checked by parsing it with StackSizeRule.
 */
package com.pribetor.hdws.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class ModdedStackSizeConfig {
    public static final ModdedStackSizeConfig CONFIG;
    public static final ForgeConfigSpec SPEC;

    static {
        final Pair<ModdedStackSizeConfig, ForgeConfigSpec> pair =
                new ForgeConfigSpec.Builder().configure(ModdedStackSizeConfig::new);
        CONFIG = pair.getLeft();
        SPEC = pair.getRight();
    }

    public final ForgeConfigSpec.BooleanValue enabled;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> items;

    private ModdedStackSizeConfig(final ForgeConfigSpec.Builder builder) {
        // Every value defined between push and pop lives under the stack_sizes key.
        builder.push("stack_sizes");

        enabled = builder.comment(
                        "Enable HDWS stack size overrides for modded items."
                )
                .define("enabled", true);

        items = builder.comment(
                        "Supported formats:",
                        "  modid:item=32",
                        "  modid:item|nbt|{VariantId:\"modid:variant\"}=16",
                        "  modid:item|name|Visible Name=8",
                        "NBT matching is partial: specify only stable tags that identify the variant.",
                        "Specific NBT/name rules override a generic rule for the same registry item."
                )
                .defineListAllowEmpty(
                        "items",
                        List.of(),
                        ModdedStackSizeConfig::validEntry
                );

        builder.pop();
    }

    /**
     * Used as the per-element check for the items list; a value that is not a String fails at
     * once.
     */
    private static boolean validEntry(Object value) {
        if (!(value instanceof String raw)) {
            return false;
        }

        // INVENTORY_HARD_MAX is handed to the parser as the size limit for the rule.
        final StackSizeRule rule = StackSizeRule.parse(
                raw,
                StackSizeManager.INVENTORY_HARD_MAX
        );

        // An entry passes only if it parses to a rule the parser does not mark as vanilla; for
        // example 'modid:item=32' can pass, while a non-string or an unparseable entry fails.
        return rule != null && !rule.isVanilla();
    }
}
