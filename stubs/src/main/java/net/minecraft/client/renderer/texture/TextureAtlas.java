// Stand-in for Minecraft's TextureAtlas: an atlas that hands out full-size sprites by name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return new TextureAtlasSprite(name);
    }
}
