// Stand-in for Minecraft's ModelManager: baked models (none are loaded, so every model is empty) and atlases.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    public BakedModel getModel(ResourceLocation location) {
        return EMPTY;
    }

    public TextureAtlas m_119428_(ResourceLocation atlas) {
        return new TextureAtlas();
    }
}
