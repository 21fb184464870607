/*
 * Draws a radial picker, scaled up 1.8 times around the screen centre, with one ring segment per
 * kind of grenade-like item in the player's gear grid, and lets the player send one of them to the
 * grenade slot. On each frame, render rebuilds the merged grenade list from the grid and stores
 * the segment under the mouse in hoveredSegment. It then draws the filled segments, their
 * outlines, and item icons with counts. Pressing the wheel's own binding again, key or mouse
 * button, checks hoveredSegment against that list, sends a move packet if the index is valid, and
 * closes. The game keeps running while the screen is open.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Экран "колеса гранат".
 * Показывает радиальное колесо с сегментами для каждого типа гранаты в гриде.
 * При повторном нажатии клавиши колеса (или привязанной к ней кнопки мыши) перемещает
 * выбранную гранату в слот гранаты и закрывает экран.
 */
public class GrenadeWheelScreen extends Screen {

    /**
     * Radii are in unscaled GUI units; after SCALE the outer edge reaches 198 pixels from the
     * centre and the inner hole 68.4.
     */
    private static final double OUTER_RADIUS = 110.0;
    private static final double INNER_RADIUS = 38.0;
    /**
     * Total gap between neighbouring segments; each segment gives up half of it on both sides, so
     * with 4 segments each one spans 90 - 3 = 87 degrees.
     */
    private static final double GAP_DEGREES = 3.0;
    /**
     * Straight pieces per arc, giving 17 sample points along each of the inner and outer curves.
     */
    private static final int ARC_STEPS = 16;
    /**
     * Drawing is scaled by this factor around the screen centre, and mouse coordinates are divided
     * by it so hit testing works in the same unscaled units as the radii.
     */
    private static final double SCALE = 1.8;

    // Цвета в ARGB (0xAARRGGBB), раскладываются в цвет вершин
    private static final int COLOR_NORMAL  = 0x60222222;
    private static final int COLOR_HOVERED = 0x90555555;
    private static final int COLOR_BORDER  = 0xB0FFFFFF;

    /**
     * Index into grenades of the segment under the mouse from the last render, or -1 when the
     * mouse is inside the inner hole.
     */
    private int hoveredSegment = -1;

    /** Группа гранат одного типа с общим счётчиком */
    private static class MergedGrenade {
        /**
         * Built from a copy of the first stack found and grown by the counts of later stacks of
         * the same model, so the icon shows the total while the grid's own stacks keep their
         * counts.
         */
        final ItemStack display; // копия с суммарным количеством
        /**
         * Only this grid entry is moved when the segment is chosen; its position also decides the
         * segment order.
         */
        final GridStack first;   // первый GridStack для перемещения

        MergedGrenade(ItemStack display, GridStack first) {
            this.display = display;
            this.first = first;
        }
    }

    /**
     * Rebuilt from scratch on every frame, so its indices line up with hoveredSegment only until
     * the next render.
     */
    private final List<MergedGrenade> grenades = new ArrayList<>();

    public GrenadeWheelScreen() {
        super(Component.literal("Grenade Wheel"));
    }

    /**
     * Leaves the list empty when there is no player or the gear capability is absent, which render
     * shows as the no-grenades message.
     */
    private void refreshGrenades() {
        grenades.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        GearInventoryData data = mc.player.getCapability(GearCapability.GEAR).orElse(null);
        if (data == null) return;

        for (GridStack gs : data.getGrid().getItems()) {
            ItemStack s = gs.getStack();
            if (s.isEmpty() || !isGrenadeLike(s)) continue;

            // Linear search over the groups built so far; two stacks share a group when
            // ItemIdentity.sameModel matches them, e.g. stacks of 2 and 3 of one grenade give one
            // segment showing 5.
            MergedGrenade existing = null;
            for (MergedGrenade mg : grenades) {
                if (ItemIdentity.sameModel(mg.display, s)) {
                    existing = mg;
                    break;
                }
            }
            if (existing != null) {
                // Суммируем через стандартный метод стэка
                existing.display.grow(s.getCount());
            } else {
                grenades.add(new MergedGrenade(s.copy(), gs));
            }
        }

        // Стабильный порядок на каждом кадре
        grenades.sort(Comparator
                .comparingInt((MergedGrenade m) -> m.first.getY())
                .thenComparingInt(m -> m.first.getX()));
    }

    /**
     * Accepts an item whose registry path contains grenade or throwable in any letter case;
     * otherwise falls back to an instanceof check against the IThrowable interface loaded by name,
     * returning false when that class is not on the classpath.
     */
    private static boolean isGrenadeLike(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id != null) {
            String p = id.getPath().toLowerCase();
            if (p.contains("grenade") || p.contains("throwable")) return true;
        }
        try {
            Class<?> clazz = Class.forName("com.tacz.guns.api.item.IThrowable");
            return (clazz.isInstance(stack.getItem()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends a move from the chosen group's first grid cell to the grenade location, then closes in
     * every case; the bounds check also rejects an index left from a frame when the list was
     * longer.
     */
    private void executeAndClose() {
        if (hoveredSegment >= 0 && hoveredSegment < grenades.size()) {
            GridStack gs = grenades.get(hoveredSegment).first;
            ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(
                    MoveGearItemPacket.Location.GRID, gs.getX(), gs.getY(),
                    MoveGearItemPacket.Location.GRENADE, 0, 0, 0));
        }
        this.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The same binding that opens the wheel confirms the choice; other keys, such as Escape,
        // go to the default Screen handling.
        if (ModKeyBinds.OPEN_GRENADE_WHEEL_KEY.matches(keyCode, scanCode)) {
            executeAndClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // matchesMouse is true only when the wheel binding is set to this mouse button, so
        // ordinary clicks fall through to the default handling.
        if (ModKeyBinds.OPEN_GRENADE_WHEEL_KEY.matchesMouse(button)) {
            executeAndClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole world view behind the wheel.
        graphics.fill(0, 0, this.width, this.height, 0xA0000000);
        refreshGrenades();

        PoseStack pose;

        // With no grenades only the translated message is drawn, raised 4 pixels so the text's
        // middle sits on the centre line.
        if (grenades.isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("gui.hdws.wheel.no_grenades").getString(),
                    this.width / 2, this.height / 2 - 4, 0xFFAAAAAA);
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }

        double centerX = this.width / 2.0;
        double centerY = this.height / 2.0;
        int segments = grenades.size();

        // ── Определяем hoveredSegment в масштабированных координатах ────
        double mx = centerX + (mouseX - centerX) / SCALE;
        // These two lines undo the pose scaling below so the mouse is measured in the same units
        // as the radii, e.g. a mouse 90 pixels right of centre is 50 units out.
        double my = centerY + (mouseY - centerY) / SCALE;
        double dx = mx - centerX;
        double dy = my - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        double segmentAngle = 360.0 / segments;
        hoveredSegment = -1;
        // Only the inner hole is excluded; there is no outer bound, so pointing anywhere past the
        // ring still picks the segment in that direction.
        if (distance >= INNER_RADIUS) {
            // Screen y grows downward, so atan2 runs clockwise from the right; adding 90 makes
            // straight up 0 degrees.
            double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90.0;
            if (angle < 0) angle += 360.0;
            // Shifting by half a segment centres segment i on i * segmentAngle. With 4 segments, a
            // mouse straight right gives angle 90, adjusted 135, index 1, the right-hand segment;
            // straight up gives adjusted 45 and index 0.
            double adjusted = (angle + segmentAngle / 2.0) % 360.0;
            hoveredSegment = (int) (adjusted / segmentAngle);
            // Guards floating-point rounding at the wrap by mapping a full turn back to segment 0.
            if (hoveredSegment >= segments) hoveredSegment = 0;
        }

        // ── Рисуем геометрию в масштабированной системе через PoseStack ─
        pose = graphics.pose();
        pose.pushPose();
        // Translate, scale, then translate back scales everything drawn until popPose around the
        // screen centre instead of the top-left corner.
        pose.translate(centerX, centerY, 0);
        pose.scale((float) SCALE, (float) SCALE, 1.0f);
        pose.translate(-centerX, -centerY, 0);

        for (int i = 0; i < segments; i++) {
            // Segment 0 is centred on straight up; with 4 segments it runs from -133.5 to -46.5
            // degrees, matching the hit test above.
            double startDeg = i * segmentAngle - 90.0 - segmentAngle / 2.0 + GAP_DEGREES / 2.0;
            double endDeg = startDeg + segmentAngle - GAP_DEGREES;
            int color = (i == hoveredSegment) ? COLOR_HOVERED : COLOR_NORMAL;
            fillRingSegment(pose, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, startDeg, endDeg, color);
            drawSegmentBorder(pose, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, startDeg, endDeg, COLOR_BORDER);
        }

        // Центральная точка
        graphics.fill((int) centerX - 1, (int) centerY - 1,
                (int) centerX + 1, (int) centerY + 1, 0xFF666666);

        // Иконки в масштабированной системе
        double midRadius = (INNER_RADIUS + OUTER_RADIUS) / 2.0;
        // Icons sit on the ring's middle radius, 74 units, at each segment's centre angle; the -8
        // offsets centre the 16-pixel item there.
        for (int i = 0; i < segments; i++) {
            double midDeg = i * segmentAngle - 90.0;
            double rad = Math.toRadians(midDeg);
            int slotX = (int) (centerX + Math.cos(rad) * midRadius);
            int slotY = (int) (centerY + Math.sin(rad) * midRadius);

            ItemStack stack = grenades.get(i).display;
            // Decorations draw the merged total held in display.
            graphics.renderItem(stack, slotX - 8, slotY - 8);
            graphics.renderItemDecorations(this.font, stack, slotX - 8, slotY - 8);
        }

        // Pairs with pushPose so super.render and later drawing are not left scaled.
        pose.popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Fills the ring piece between startDeg and endDeg by alternating outer and inner points along
     * the arc into a triangle strip: 17 pairs, 34 vertices, 32 triangles.
     */
    private void fillRingSegment(PoseStack poseStack, double cx, double cy,
                                 double innerR, double outerR, double startDeg, double endDeg, int argb) {
        // Unpacks ARGB into 0 to 1 floats; the alpha 0x60 of COLOR_NORMAL becomes about 0.38,
        // which the blending below renders see-through.
        float alpha = ((argb >> 24) & 0xFF) / 255.0f;
        float red   = ((argb >> 16) & 0xFF) / 255.0f;
        float green = ((argb >>  8) & 0xFF) / 255.0f;
        float blue  = ( argb        & 0xFF) / 255.0f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(
                GameRenderer::getPositionColorShader);

        // Vertices go through the current pose matrix, so the scaling set up in render applies
        // here.
        Matrix4f matrix = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.getBuilder();
        buffer.begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

        for (int i = 0; i <= ARC_STEPS; i++) {
            double deg = startDeg + (endDeg - startDeg) * i / ARC_STEPS;
            double rad = Math.toRadians(deg);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            buffer.vertex(matrix, (float)(cx + outerR * cos), (float)(cy + outerR * sin), 0.0f)
                    .color(red, green, blue, alpha).endVertex();
            buffer.vertex(matrix, (float)(cx + innerR * cos), (float)(cy + innerR * sin), 0.0f)
                    .color(red, green, blue, alpha).endVertex();
        }

        BufferUploader.drawWithShader(buffer.end());
        RenderSystem.disableBlend();
    }

    /**
     * Outlines the segment with separate line pieces: in DEBUG_LINES each pair of vertices is one
     * line, giving 16 outer arc pieces, 16 inner ones and 2 radial edges.
     */
    private void drawSegmentBorder(PoseStack poseStack, double cx, double cy,
                                   double innerR, double outerR,
                                   double startDeg, double endDeg, int argb) {
        float alpha = ((argb >> 24) & 0xFF) / 255.0f;
        float red   = ((argb >> 16) & 0xFF) / 255.0f;
        float green = ((argb >>  8) & 0xFF) / 255.0f;
        float blue  = ( argb        & 0xFF) / 255.0f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(
                GameRenderer::getPositionColorShader);

        Matrix4f matrix = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.getBuilder();
        buffer.begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

        // Points are computed once so the arcs and the two end edges share exact coordinates.
        float[] outerX = new float[ARC_STEPS + 1], outerY = new float[ARC_STEPS + 1];
        float[] innerX = new float[ARC_STEPS + 1], innerY = new float[ARC_STEPS + 1];
        for (int i = 0; i <= ARC_STEPS; i++) {
            double deg = startDeg + (endDeg - startDeg) * i / ARC_STEPS;
            double rad = Math.toRadians(deg);
            float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
            outerX[i] = (float)(cx + outerR * cos); outerY[i] = (float)(cy + outerR * sin);
            innerX[i] = (float)(cx + innerR * cos); innerY[i] = (float)(cy + innerR * sin);
        }
        for (int i = 0; i < ARC_STEPS; i++) {
            buffer.vertex(matrix, outerX[i],   outerY[i],   0.0f).color(red, green, blue, alpha).endVertex();
            buffer.vertex(matrix, outerX[i+1], outerY[i+1], 0.0f).color(red, green, blue, alpha).endVertex();
            buffer.vertex(matrix, innerX[i],   innerY[i],   0.0f).color(red, green, blue, alpha).endVertex();
            buffer.vertex(matrix, innerX[i+1], innerY[i+1], 0.0f).color(red, green, blue, alpha).endVertex();
        }
        // Radial edges at the start and end angles close the outline.
        buffer.vertex(matrix, outerX[0], outerY[0], 0.0f).color(red, green, blue, alpha).endVertex();
        buffer.vertex(matrix, innerX[0], innerY[0], 0.0f).color(red, green, blue, alpha).endVertex();
        buffer.vertex(matrix, outerX[ARC_STEPS], outerY[ARC_STEPS], 0.0f).color(red, green, blue, alpha).endVertex();
        buffer.vertex(matrix, innerX[ARC_STEPS], innerY[ARC_STEPS], 0.0f).color(red, green, blue, alpha).endVertex();

        BufferUploader.drawWithShader(buffer.end());
        RenderSystem.disableBlend();
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
