package com.pribetor.hdws.client.gear;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Screen that lays out on a fixed {@link #DESIGN_WIDTH}x{@link #DESIGN_HEIGHT}
 * design canvas. The design scale is derived from the raw framebuffer only
 * ({@link #designScale}); {@link #ratio()} additionally divides out the user's
 * vanilla GUI scale and is applied as a pose scale while rendering, with mouse
 * input divided back into the scaled space. {@link #activeRatio()} is
 * published during rendering so helpers such as {@link #scissor} can map
 * scaled points to the real GUI space.
 */
public abstract class FixedScaleScreen extends Screen {

    /** Design canvas (16:9). */
    public static final float DESIGN_WIDTH = 960f;
    public static final float DESIGN_HEIGHT = 540f;

    /** Clamp of the design scale. */
    public static final float MIN_SCALE = 1.0f;
    public static final float MAX_SCALE = 8.0f;

    /**
     * The active screen's {@link #ratio()} while its (pose-scaled) render
     * runs, else 1.
     */
    private static double activeRatio = 1.0;

    private double uiScale = 2.0;
    private double ratio = 1.0;
    private int virtualWidth = (int) DESIGN_WIDTH;
    private int virtualHeight = (int) DESIGN_HEIGHT;

    protected FixedScaleScreen(Component pTitle) {
        super(pTitle);
    }

    /** The active screen's ratio during its (scaled) render; else 1. */
    public static double activeRatio() {
        return activeRatio;
    }

    /**
     * Scissor through the active screen's pose scale: scaled-space rects are
     * multiplied by the active ratio so the scissor hits what the scaled fills
     * hit. Identity when the ratio is 1.
     */
    public static void scissor(GuiGraphics pGuiGraphics, int pMinX, int pMinY, int pMaxX, int pMaxY) {
        // At ratio 1 the rect is passed through without rounding.
        if (activeRatio == 1.0) {
            pGuiGraphics.m_280588_(pMinX, pMinY, pMaxX, pMaxY);
        } else {
            pGuiGraphics.m_280588_(Math.round((float) pMinX * (float) activeRatio),
                    Math.round((float) pMinY * (float) activeRatio),
                    Math.round((float) pMaxX * (float) activeRatio),
                    Math.round((float) pMaxY * (float) activeRatio));
        }
    }

    /**
     * The design scale for a framebuffer: the largest factor at which the
     * design canvas ({@link #DESIGN_WIDTH}x{@link #DESIGN_HEIGHT}) fits within
     * it, clamped to {@link #MIN_SCALE}..{@link #MAX_SCALE}. Depends only on
     * the raw framebuffer size.
     */
    public static double designScale(com.mojang.blaze3d.platform.Window pWindow) {
        // A zero-size framebuffer is treated as 1 px so the division stays finite; the clamp then
        // yields MIN_SCALE.
        double fbW = Math.max(1, pWindow.m_85441_());
        double fbH = Math.max(1, pWindow.m_85442_());
        // For a 1920x1080 framebuffer this gives min(2, 2) = 2. For 2560x1080 it gives min(2.67,
        // 2) = 2, since height limits. For 800x600 it gives 0.83, which is clamped up to 1.
        return Mth.m_14008_(Math.min(fbW / DESIGN_WIDTH, fbH / DESIGN_HEIGHT), MIN_SCALE, MAX_SCALE);
    }

    /**
     * The HUD pose ratio for a window: the design scale divided by the
     * effective vanilla GUI scale.
     */
    public static float hudRatio(com.mojang.blaze3d.platform.Window pWindow) {
        int guiW = pWindow.m_85445_();
        double effVanilla = guiW > 0
                ? (double) pWindow.m_85441_() / guiW
                : pWindow.m_85449_();
        return (float) (designScale(pWindow) / Math.max(0.001, effVanilla));
    }

    /**
     * Virtual (design-scale) framebuffer width: the framebuffer width divided
     * by {@link #designScale}, rounded up.
     */
    public static int virtualWidth(com.mojang.blaze3d.platform.Window pWindow) {
        return Mth.m_14165_(pWindow.m_85441_() / designScale(pWindow));
    }

    /** @see #virtualWidth(com.mojang.blaze3d.platform.Window) */
    public static int virtualHeight(com.mojang.blaze3d.platform.Window pWindow) {
        return Mth.m_14165_(pWindow.m_85442_() / designScale(pWindow));
    }

    /**
     * Pushes the GuiGraphics pose scaled by {@link #hudRatio} and returns the
     * virtual frame size {@code {width, height}} of the current window.
     * Must be paired with {@link #popHudFrame}.
     */
    public static int[] pushHudFrame(GuiGraphics pGuiGraphics) {
        Window w = Minecraft.m_91087_().m_91268_();
        float s = hudRatio(w);
        // This push is not guarded. Every caller must reach popHudFrame, or the pose stays scaled.
        pGuiGraphics.m_280168_().m_85836_();
        pGuiGraphics.m_280168_().m_85841_(s, s, 1f);
        return new int[]{virtualWidth(w), virtualHeight(w)};
    }

    /** Pops {@link #pushHudFrame}. */
    public static void popHudFrame(GuiGraphics pGuiGraphics) {
        pGuiGraphics.m_280168_().m_85849_();
    }

    /** The design scale this screen was laid out at. */
    public double uiScale() {
        return uiScale;
    }

    /** Design scale divided by the effective vanilla GUI scale. */
    public double ratio() {
        return ratio;
    }

    public int virtualWidth() {
        return virtualWidth;
    }

    public int virtualHeight() {
        return virtualHeight;
    }

    /** Cursor X mapped from the window onto this screen's virtual width. */
    public double virtualMouseX() {
        return f_96541_.f_91067_.m_91589_() * virtualWidth / f_96541_.m_91268_().m_85443_();
    }

    /** @see #virtualMouseX() */
    public double virtualMouseY() {
        return f_96541_.f_91067_.m_91594_() * virtualHeight / f_96541_.m_91268_().m_85444_();
    }

    private void recompute() {
        // Without a client the fields keep their defaults: scale 2, ratio 1, 960x540.
        if (f_96541_ == null) return;
        Window w = f_96541_.m_91268_();
        double fbW = Math.max(1, w.m_85441_());
        double fbH = Math.max(1, w.m_85442_());

        // The pinned design scale (already clamped to MIN_SCALE..MAX_SCALE).
        double target = designScale(w);

        // Effective vanilla GUI scale, derived from the actual GUI width when
        // available, else the window's reported GUI scale.
        int guiW = w.m_85445_();
        // Dividing the framebuffer width by the GUI width gives the scale actually in effect. With
        // a 1920 px framebuffer and a GUI width of 640, that is 3, so ratio = 2 / 3 and the
        // 960-wide canvas spans 640 GUI units.
        double effVanilla = guiW > 0 ? fbW / guiW : w.m_85449_();

        uiScale = target;
        // Floors the divisor at 0.001 so a zero scale cannot divide by zero.
        ratio = target / Math.max(0.001, effVanilla);
        // Rounded up so the virtual area never falls short of the framebuffer. At 2560x1080 with
        // scale 2, this gives 1280x540.
        virtualWidth = Mth.m_14165_(fbW / target);
        virtualHeight = Mth.m_14165_(fbH / target);
    }

    @Override
    protected void m_7856_() {
        // Recomputed before the sizes are assigned so they match the current window. They are set
        // before the base init runs.
        recompute();
        // Lay out in virtual (design-scale) space.
        this.f_96543_ = virtualWidth;
        this.f_96544_ = virtualHeight;
        super.m_7856_();
    }

    @Override
    public void m_6574_(Minecraft pMinecraft, int pWidth, int pHeight) {
        recompute();
        // The given width and height are ignored; the base always receives the virtual size.
        super.m_6574_(pMinecraft, virtualWidth, virtualHeight);
    }

    @Override
    public void m_88315_(GuiGraphics pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        // Published before the pose is scaled so scissor() calls made inside renderScaled use this
        // screen's ratio. The finally block pops the pose and resets it to 1 even if rendering
        // throws, so drawing after this screen is neither scaled nor scissored with a stale ratio.
        activeRatio = ratio;
        PoseStack pose = pGuiGraphics.m_280168_();
        pose.m_85836_();
        pose.m_85841_((float) ratio, (float) ratio, 1f);
        try {
            // Mouse position converted into the scaled space, rounded to nearest.
            renderScaled(pGuiGraphics,
                    Mth.m_14107_(pMouseX / ratio + 0.5),
                    Mth.m_14107_(pMouseY / ratio + 0.5),
                    pPartialTick);
        } finally {
            pose.m_85849_();
            activeRatio = 1.0;
        }
    }

    /**
     * Item tooltip at an explicit cursor point, in this screen's coordinate
     * space. Does nothing without a player, without an open screen or for an
     * empty stack.
     */
    public static void renderVirtualTooltip(GuiGraphics g, net.minecraft.client.gui.Font font,
                                            net.minecraft.world.item.ItemStack stack, double mx, double my) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ == null || stack.m_41619_()) return;
        net.minecraft.world.item.TooltipFlag.Default d = mc.f_91066_.f_92125_
                ? net.minecraft.world.item.TooltipFlag.Default.f_256730_
                : net.minecraft.world.item.TooltipFlag.Default.f_256752_;
        renderVirtualTooltip(g, font, stack.m_41651_(mc.f_91074_, d), mx, my);
    }

    /**
     * Tooltip of the given lines at an explicit cursor point, wrapped to the
     * screen width and kept on screen with a 2 px margin.
     */
    public static void renderVirtualTooltip(GuiGraphics g, net.minecraft.client.gui.Font font,
                                            List<Component> lines, double mx, double my) {
        if (lines == null || lines.isEmpty()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        int vw = mc.f_91080_ != null ? mc.f_91080_.f_96543_ : g.m_280182_();
        int vh = mc.f_91080_ != null ? mc.f_91080_.f_96544_ : g.m_280206_();
        // Wrap width never drops below 160, even on very narrow screens.
        int maxTextW = Math.max(160, vw - 40);
        java.util.List<net.minecraft.util.FormattedCharSequence> rows = new java.util.ArrayList<>();
        for (Component line : lines) {
            java.util.List<net.minecraft.util.FormattedCharSequence> wrapped = font.m_92923_(line, maxTextW);
            // Lines that wrap to nothing add no rows; if every line does, nothing is drawn.
            if (!wrapped.isEmpty()) rows.addAll(wrapped);
        }
        if (rows.isEmpty()) return;
        int textW = 0;
        for (net.minecraft.util.FormattedCharSequence row : rows) textW = Math.max(textW, font.m_92724_(row));
        int rowH = font.f_92631_ + 1;
        int pad = 3;
        int bgW = textW + pad * 2;
        // The trailing 1 px row gap is dropped after the last row. For 2 rows with font height 9
        // this is 2 * 10 + 6 - 1 = 25.
        int bgH = rows.size() * rowH + pad * 2 - 1;
        int x = (int) Math.round(mx) + 12;
        int y = (int) Math.round(my) - 11;
        // On right overflow the tooltip flips to the left of the cursor. The left clamp runs after
        // the flip, so a tooltip wider than the screen pins to x = 2.
        if (x + bgW > vw - 2) x = (int) Math.round(mx) - 16 - bgW;
        if (x < 2) x = 2;
        if (y + bgH > vh - 2) y = vh - 2 - bgH;
        // Applied last, so a tooltip taller than the screen stays pinned to the top.
        if (y < 2) y = 2;
        TooltipRenderUtil.m_280205_(g, x, y, bgW, bgH, 400);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Text is raised to the same depth (400) as the background drawn above.
        pose.m_252880_(0f, 0f, 400f);
        int ty = y + pad;
        for (net.minecraft.util.FormattedCharSequence row : rows) {
            g.m_280649_(font, row, x + pad, ty, 0xFFFFFFFF, false);
            ty += rowH;
        }
        pose.m_85849_();
    }

    /** Subclasses draw inside the pose-scaled space; the mouse position is
     * already converted into that space. */
    protected void renderScaled(GuiGraphics pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        renderScreenBase(pGuiGraphics, pMouseX, pMouseY, pPartialTick);
    }

    /**
     * Calls the superclass render directly, for {@link #renderScaled}
     * overrides that still want the base screen rendering.
     */
    protected final void renderScreenBase(GuiGraphics pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        super.m_88315_(pGuiGraphics, pMouseX, pMouseY, pPartialTick);
    }

    // -- Input: convert GUI points into the scaled space (divide by ratio)
    //    and forward them to the overridable *Scaled handlers.

    @Override
    public boolean m_6375_(double pMouseX, double pMouseY, int pButton) {
        return mouseClickedScaled(pMouseX / ratio, pMouseY / ratio, pButton);
    }

    protected boolean mouseClickedScaled(double pX, double pY, int pButton) {
        return super.m_6375_(pX, pY, pButton);
    }

    @Override
    public boolean m_6348_(double pMouseX, double pMouseY, int pButton) {
        return mouseReleasedScaled(pMouseX / ratio, pMouseY / ratio, pButton);
    }

    protected boolean mouseReleasedScaled(double pX, double pY, int pButton) {
        return super.m_6348_(pX, pY, pButton);
    }

    @Override
    public boolean m_7979_(double pMouseX, double pMouseY, int pButton, double pDragX, double pDragY) {
        // Drag deltas are divided too, so they stay in the same units as the position.
        return mouseDraggedScaled(pMouseX / ratio, pMouseY / ratio, pButton, pDragX / ratio, pDragY / ratio);
    }

    protected boolean mouseDraggedScaled(double pX, double pY, int pButton, double pDragX, double pDragY) {
        return super.m_7979_(pX, pY, pButton, pDragX, pDragY);
    }

    @Override
    public void m_94757_(double pMouseX, double pMouseY) {
        mouseMovedScaled(pMouseX / ratio, pMouseY / ratio);
    }

    protected void mouseMovedScaled(double pX, double pY) {
        super.m_94757_(pX, pY);
    }

    @Override
    public boolean m_6050_(double pX, double pY, double pDelta) {
        // Only the position is converted; the scroll delta is not a distance and passes through
        // unchanged.
        return mouseScrolledScaled(pX / ratio, pY / ratio, pDelta);
    }

    protected boolean mouseScrolledScaled(double pX, double pY, double pDelta) {
        return super.m_6050_(pX, pY, pDelta);
    }
}
