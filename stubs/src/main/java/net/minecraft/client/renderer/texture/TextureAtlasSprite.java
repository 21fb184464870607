// Stand-in for Minecraft's TextureAtlasSprite: a named sprite covering its whole atlas (u, v 0..1).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }

    public float m_118409_() {
        return 0f;
    }

    public float m_118410_() {
        return 1f;
    }

    public float m_118411_() {
        return 0f;
    }

    public float m_118412_() {
        return 1f;
    }
}
