// Stand-in for Minecraft's RenderType: named render layers (tokens only).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType DEBUG_FILLED_BOX = new RenderType("debug_filled_box");
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    /**
     * A new token each call; Minecraft caches one layer per texture.
     */
    public static RenderType m_110452_(ResourceLocation texture) {
        return new RenderType("entity_cutout:" + texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_translucent:" + texture);
    }

    public static RenderType m_110504_() {
        return LINES;
    }

    public static RenderType m_269166_() {
        return DEBUG_FILLED_BOX;
    }

    @Override
    public String toString() {
        return name;
    }
}
