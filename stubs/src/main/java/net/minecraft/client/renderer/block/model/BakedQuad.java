// Stand-in for Minecraft's BakedQuad: a model face as packed vertex data.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final int[] vertices;

    public BakedQuad(int[] vertices) {
        this.vertices = vertices;
    }

    public int[] m_111303_() {
        return vertices;
    }
}
