// Stand-in for Minecraft's MobEffectUtil: formats an effect's remaining time.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public final class MobEffectUtil {
    private MobEffectUtil() {}

    public static Component m_267641_(MobEffectInstance effect, float durationFactor) {
        if (effect.m_267577_()) {
            return Component.m_237115_("effect.duration.infinite");
        }
        int seconds = (int) Math.floor(effect.m_19557_() * durationFactor) / 20;
        String text = seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
        return Component.m_237113_(text);
    }
}
