// Stand-in for Minecraft's AbstractTexture: a texture handle whose filter setting has no effect.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public void m_117960_(boolean blur, boolean mipmap) {
    }
}
