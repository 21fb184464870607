// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Only four sounds exist here, unlike Minecraft's full SoundEvents list.
 */
public final class SoundEvents {
    public static final SoundEvent f_11679_ = of("item.armor.equip_generic");
    public static final SoundEvent f_12275_ = of("entity.player.levelup");
    public static final SoundEvent f_184215_ = of("item.bundle.insert");
    public static final SoundEvent f_184216_ = of("item.bundle.remove_one");

    private SoundEvents() {}

    private static SoundEvent of(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", path));
    }
}
