// Stand-in for Minecraft's MobEffectTextureManager: one icon sprite per status effect.
package net.minecraft.client.resources;

import java.util.Locale;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    public TextureAtlasSprite m_118732_(MobEffect effect) {
        // Named from effect text; Minecraft uses the registry id.
        String name = effect.m_19482_().getString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        return new TextureAtlasSprite(new ResourceLocation("minecraft", "mob_effect/" + name));
    }
}
