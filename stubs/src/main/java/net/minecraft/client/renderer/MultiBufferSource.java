// Stand-in for Minecraft's MultiBufferSource: hands out vertex consumers that discard; a GuiGraphics' source also paints batched text.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.GuiGraphics;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() { };
        private final GuiGraphics guiTarget;

        public BufferSource() {
            this(null);
        }

        public BufferSource(GuiGraphics guiTarget) {
            this.guiTarget = guiTarget;
        }

        /** The GuiGraphics whose batched text this source paints, or null for world buffers. */
        public GuiGraphics guiTarget() {
            return guiTarget;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return DISCARD;
        }

        public void m_109911_() {
        }

        public void m_109912_(RenderType type) {
        }
    }
}
