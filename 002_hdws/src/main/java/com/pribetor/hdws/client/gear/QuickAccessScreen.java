package com.pribetor.hdws.client.gear;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Circular Quick Access wheel with slots on the outside.
 *
 * Ring segments are drawn directly into a Tesselator BufferBuilder, one draw call
 * per segment fill and one per segment border. The whole wheel, including item
 * icons, is scaled by {@link #WHEEL_SCALE} around the screen centre.
 */
public class QuickAccessScreen extends Screen {
    /** Maximum number of quick-access slots shown on screen (fixed). */
    private static final int SEGMENTS = 9;

    // Fixed geometry dimensions (not derived from the number of slots)
    private static final double OUTER_RADIUS = 130.0;
    private static final double INNER_RADIUS = 45.0;
    /**
     * Equal to INNER_RADIUS, so the empty hub inside the ring is exactly the area where no segment
     * is hovered.
     */
    private static final double DEAD_ZONE = 45.0;
    /**
     * This gap is taken from each 40° segment and split half on each side. Neighbouring segments
     * end up 2.5° apart, and each drawn arc spans 37.5°.
     */
    private static final double GAP_DEGREES = 2.5;
    private static final int ARC_STEPS = 16;

    // Colour constants (ARGB)
    private static final int COLOR_NORMAL = 0x60222222;
    private static final int COLOR_HOVERED = 0x90555555;
    private static final int COLOR_BORDER = 0xB0FFFFFF;

    /**
     * -1 means no segment; otherwise the value is 0 to SEGMENTS - 1. Render recomputes it from the
     * pointer every frame.
     */
    private int hoveredSegment = -1;

    // 1.5× keeps items compact while still showing a clear hover state.
    private static final double WHEEL_SCALE = 1.5;

    public QuickAccessScreen() {
        super(Component.m_237113_("Quick Access"));
    }

    /**
     * Always closes the screen. A packet is sent only when a segment is hovered, a player exists
     * and that slot's bound stack is non-empty; in every other case the wheel just closes.
     */
    private void executeAndClose() {
        if (hoveredSegment != -1) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

            if (mc.f_91074_ != null) {
                net.minecraft.world.item.ItemStack targetStack = com.pribetor.hdws.client.gear.QuickAccessData.getBoundStack(hoveredSegment);

                if (!targetStack.m_41619_()) {
                    com.pribetor.hdws.network.ModNetwork.CHANNEL.sendToServer(
                            new com.pribetor.hdws.network.UseQuickAccessPacket(targetStack)
                    );
                }
            }
        }

        this.m_7379_();
    }

    /**
     * Trigger the given quick-access slot (0-based) exactly like hovering over
     * it and letting go: a hold-and-release. Closes the wheel and runs the
     * slot's action.
     */
    public void selectAndUse(int segment) {
        if (segment < 0 || segment >= SEGMENTS) {
            return;
        }

        // Set directly instead of from the pointer. executeAndClose runs straight away, so no
        // render can reset it first.
        hoveredSegment = segment;

        this.executeAndClose();
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Releasing the open key triggers the hovered slot
        if (com.pribetor.hdws.client.gear.ModKeyBinds.OPEN_WHEEL_KEY.m_90832_(keyCode, scanCode)) {
            this.executeAndClose();
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Same release trigger when the open key is bound to a mouse button
        if (com.pribetor.hdws.client.gear.ModKeyBinds.OPEN_WHEEL_KEY.m_90830_(button)) {
            this.executeAndClose();
            return true;
        }

        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        // Do not pause in singleplayer.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dim the world behind the wheel so the coloured ring segments stand out.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xA0000000);

        double centerX = this.f_96543_ / 2.0;
        double centerY = this.f_96544_ / 2.0;

        // Un-scale the screen-space mouse position back to "standard" wheel
        // coordinates so hover detection works on the un-scaled ring
        // geometry.
        double mx = centerX + (mouseX - centerX) / WHEEL_SCALE;
        double my = centerY + (mouseY - centerY) / WHEEL_SCALE;
        // Example: with WHEEL_SCALE 1.5, a pointer 90 px right of centre maps to 60 px, which
        // matches where the enlarged ring is drawn.
        double dx = mx - centerX;
        double dy = my - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);

        // Fixed segment angle (not derived from the number of bound items) – this
        // way icons stay evenly spaced even with a partially filled wheel.
        double segmentAngle = 40.0;
        // Reset every frame. Inside DEAD_ZONE it stays -1, so releasing there closes the wheel
        // without using anything. There is no outer limit: a pointer past OUTER_RADIUS still picks
        // the segment in its direction.
        hoveredSegment = -1;

        // Hit detection (unscaled, using fixed geometry)
        if (distance >= DEAD_ZONE) {
            // atan2 measures from +x, with y growing downward on screen. Adding 90° makes 0° point
            // straight up with angles growing clockwise. The result is -90..270 before the wrap
            // below.
            double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90.0;

            if (angle < 0) {
                angle += 360.0;
            }

            // Shifting by half a segment centres segment 0 on the top instead of starting it
            // there. Example: 350° becomes 10°, giving segment 0; 25° becomes 45°, giving segment
            // 1.
            double adjustedAngle = (angle + segmentAngle / 2.0) % 360.0;
            hoveredSegment = (int) (adjustedAngle / segmentAngle);

            // Because 9 × 40° covers exactly 360°, the index is at most 8. This check only matters
            // if segmentAngle and SEGMENTS stop matching.
            if (hoveredSegment >= SEGMENTS) {
                hoveredSegment = 0;
            }
        }

        // Wheel zoom
        PoseStack pose = graphics.m_280168_();
        // Pushed before the scale and popped before the super render call. Only the wheel is
        // enlarged, not the dimmed background or the screen's own widgets.
        pose.m_85836_();
        // Translate, scale, then translate back, so the wheel scales around the screen centre
        // rather than the top-left corner.
        pose.m_85837_(centerX, centerY, 0.0);
        // Zoom the wheel (including item icons) around the centre.
        // fillRingSegment / drawSegmentBorder use the PoseStack matrix (m_85850_().m_252922_())
        // when adding vertices via BufferBuilder, so they correctly render under the
        // transform. The same is true for graphics.m_280480_, which uses the pose
        // to place items.
        pose.m_85841_((float) WHEEL_SCALE, (float) WHEEL_SCALE, 1.0F);
        pose.m_85837_(-centerX, -centerY, 0.0);

        // ── Colour ring segments (geometry only) ───────────────────────────
        for (int i = 0; i < SEGMENTS; i++) {
            // Segment i is centred at i × 40° − 90° (starting at the top, then clockwise),
            // matching the hit test. Example for i = 0: start = −90 − 20 + 1.25 = −108.75°, end =
            // −71.25°.
            double startDeg = i * segmentAngle - 90.0 - segmentAngle / 2.0 + GAP_DEGREES / 2.0;
            double endDeg = startDeg + segmentAngle - GAP_DEGREES;
            int color = (i == hoveredSegment) ? COLOR_HOVERED : COLOR_NORMAL;
            fillRingSegment(pose, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, startDeg, endDeg, color);
            drawSegmentBorder(pose, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, startDeg, endDeg, COLOR_BORDER);
        }

        // ── Centre dot ─────────────────────────────────────────────────────
        graphics.m_280509_((int) centerX - 1, (int) centerY - 1, (int) centerX + 1, (int) centerY + 1, 0xFF666666);

        // ── Slot items ─────────────────────────────────────────────────────
        Minecraft mc = Minecraft.m_91087_();
        // 87.5, halfway across the ring, where icons and numbers are centred.
        double midRadius = (INNER_RADIUS + OUTER_RADIUS) / 2.0;

        for (int i = 0; i < SEGMENTS; i++) {
            double midDeg = i * segmentAngle - 90.0;
            double rad = Math.toRadians(midDeg);
            int baseX = (int) (centerX + Math.cos(rad) * midRadius);
            int baseY = (int) (centerY + Math.sin(rad) * midRadius);

            // Without a player every slot shows as empty, leaving only its number.
            ItemStack stack = (mc.f_91074_ != null)
                    ? QuickAccessData.resolveDisplayStack(mc.f_91074_, i)
                    : ItemStack.f_41583_;
            boolean isHovered = (i == hoveredSegment);

            if (!stack.m_41619_()) {
                // Item icons are 16 × 16, so −8 centres the icon on the slot point.
                graphics.m_280480_(stack, baseX - 8, baseY - 8);
                graphics.m_280370_(f_96547_, stack, baseX - 8, baseY - 8);
                // Number label below the item icon
                graphics.m_280137_(f_96547_, String.valueOf(i + 1), baseX, baseY + 12,
                        isHovered ? 0xFFFFFFFF : 0xFFAAAAAA);
            } else {
                // With no item, the number moves up to sit roughly on the slot centre instead of
                // below an icon.
                graphics.m_280137_(f_96547_, String.valueOf(i + 1), baseX, baseY - 4,
                        isHovered ? 0xFFFFFFFF : 0xFFAAAAAA);
            }
        }

        pose.m_85849_();

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    // ── Geometry helpers using BufferBuilder ──────────────────────────────────

    /**
     * Fills a ring segment into the current PoseStack using a single BufferBuilder
     * TRIANGLE_STRIP draw call.
     */
    private void fillRingSegment(PoseStack poseStack, double cx, double cy,
                                 double innerR, double outerR,
                                 double startDeg, double endDeg, int argb) {
        // Unpacks ARGB into 0–1 floats. For example, COLOR_BORDER 0xB0FFFFFF gives a = 176/255 ≈
        // 0.69 and r = g = b = 1.
        float a = ((argb >> 24) & 0xFF) / 255.0f;
        float r = ((argb >> 16) & 0xFF) / 255.0f;
        float g = ((argb >> 8) & 0xFF) / 255.0f;
        float b = (argb & 0xFF) / 255.0f;

        // All wheel colours are translucent, so blending must be on; it is switched off again
        // after the draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // Vertices go through the current pose matrix, so the wheel scale applies to them.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        // In a strip, each new vertex forms a triangle with the two before it, so alternating
        // outer and inner points tiles the band. ARC_STEPS + 1 pairs give 34 vertices and 32
        // triangles.
        buf.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (int i = 0; i <= ARC_STEPS; i++) {
            // i runs to ARC_STEPS inclusive, so the last pair lands exactly on endDeg.
            double deg = startDeg + (endDeg - startDeg) * i / ARC_STEPS;
            double rad = Math.toRadians(deg);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            float xOuter = (float) (cx + outerR * cos);
            float yOuter = (float) (cy + outerR * sin);
            float xInner = (float) (cx + innerR * cos);
            float yInner = (float) (cy + innerR * sin);
            buf.m_252986_(matrix, xOuter, yOuter, 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(matrix, xInner, yInner, 0).m_85950_(r, g, b, a).m_5752_();
        }

        // Ends the buffer and draws it at once. The shared Tesselator buffer must be finished
        // before the next begin.
        BufferUploader.m_231202_(buf.m_231175_());

        RenderSystem.disableBlend();
    }

    /**
     * Draws the border of a ring segment as four sets of lines (outer arc,
     * inner arc, and the two radial ends) using a single DEBUG_LINES BufferBuilder draw call.
     */
    private void drawSegmentBorder(PoseStack poseStack, double cx, double cy,
                                   double innerR, double outerR,
                                   double startDeg, double endDeg, int argb) {
        float a = ((argb >> 24) & 0xFF) / 255.0f;
        float r = ((argb >> 16) & 0xFF) / 255.0f;
        float g = ((argb >> 8) & 0xFF) / 255.0f;
        float b = (argb & 0xFF) / 255.0f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        // Line mode takes vertices in independent pairs, so each line below emits both of its
        // endpoints even where neighbours share one.
        buf.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        // ARC_STEPS + 1 points per arc: index 0 is at startDeg and index ARC_STEPS is at endDeg.
        // The radial ends reuse those points.
        float[] outerX = new float[ARC_STEPS + 1];
        float[] outerY = new float[ARC_STEPS + 1];
        float[] innerX = new float[ARC_STEPS + 1];
        float[] innerY = new float[ARC_STEPS + 1];

        for (int i = 0; i <= ARC_STEPS; i++) {
            double deg = startDeg + (endDeg - startDeg) * i / ARC_STEPS;
            double rad = Math.toRadians(deg);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            outerX[i] = (float) (cx + outerR * cos);
            outerY[i] = (float) (cy + outerR * sin);
            innerX[i] = (float) (cx + innerR * cos);
            innerY[i] = (float) (cy + innerR * sin);
        }

        // Outer arc lines
        for (int i = 0; i < ARC_STEPS; i++) {
            buf.m_252986_(matrix, outerX[i], outerY[i], 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(matrix, outerX[i + 1], outerY[i + 1], 0).m_85950_(r, g, b, a).m_5752_();
        }

        // Inner arc lines
        for (int i = 0; i < ARC_STEPS; i++) {
            buf.m_252986_(matrix, innerX[i], innerY[i], 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(matrix, innerX[i + 1], innerY[i + 1], 0).m_85950_(r, g, b, a).m_5752_();
        }

        // Start radial line
        buf.m_252986_(matrix, outerX[0], outerY[0], 0).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(matrix, innerX[0], innerY[0], 0).m_85950_(r, g, b, a).m_5752_();

        // End radial line
        buf.m_252986_(matrix, outerX[ARC_STEPS], outerY[ARC_STEPS], 0).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(matrix, innerX[ARC_STEPS], innerY[ARC_STEPS], 0).m_85950_(r, g, b, a).m_5752_();

        // Total vertices: (16 outer + 16 inner segments + 2 radial lines) × 2 = 68.
        BufferUploader.m_231202_(buf.m_231175_());

        RenderSystem.disableBlend();
    }
}
