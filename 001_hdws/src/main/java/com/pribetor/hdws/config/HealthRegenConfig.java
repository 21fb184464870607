/*
 * Builds a Forge config spec with one health_regeneration section holding an on/off switch, on by
 * default, and a regeneration percent per second. SPEC is built once, after both values are
 * defined.
 */
package com.pribetor.hdws.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Настройки регенерации здоровья HDWS: включение и процент от максимума здоровья в секунду. */
public final class HealthRegenConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.DoubleValue PERCENT_PER_SECOND;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("health_regeneration");
        ENABLED = b.comment("Enable HDWS health regeneration.").define("enabled", true);
        // Allowed range is 0.0 to 100.0, default 1.25, so by its stated meaning 20 max health
        // regains 0.25 per second.
        PERCENT_PER_SECOND = b
                .comment("Percent of the player's maximum health restored each second. Example: 5.0 = 5%/s.")
                .defineInRange("percent_per_second", 1.25, 0.0, 100.0);
        b.pop();
        SPEC = b.build();
    }

    private HealthRegenConfig() {}
}
