// Stand-in for Minecraft's BufferBuilder: accepts vertices and discards them (no GL).
package com.mojang.blaze3d.vertex;

/**
 * Unlike Minecraft's BufferBuilder, neither beginning twice nor ending without a begin throws
 * here.
 */
public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        m_166779_(mode, format);
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    public RenderedBuffer m_231175_() {
        RenderedBuffer out = new RenderedBuffer(mode, format, vertices);
        vertices = 0;
        return out;
    }

    public RenderedBuffer end() {
        return m_231175_();
    }

    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
    }
}
