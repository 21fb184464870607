package com.pribetor.hdws.rarity;

/**
 * Rarity tiers, lowest first. Ordinals travel in packets and presets and names in NBT and JSON,
 * so the order and the names stay.
 */
public enum Rarity {
    COMMON(0xFFB4B4B4),
    UNCOMMON(0xFF5CC45C),
    RARE(0xFF4A8FE0),
    EPIC(0xFFA85CE0),
    LEGENDARY(0xFFF0A030),
    MYTHIC(0xFFE04848);

    private final int argb;

    Rarity(int argb) {
        this.argb = argb;
    }

    /** Accent colour, opaque ARGB. */
    public int argb() {
        return argb;
    }

    /** By name in any case; a missing or unknown name gives COMMON. */
    public static Rarity parse(String name) {
        if (name != null) {
            for (Rarity r : values()) {
                if (r.name().equalsIgnoreCase(name.trim())) return r;
            }
        }
        return COMMON;
    }
}
