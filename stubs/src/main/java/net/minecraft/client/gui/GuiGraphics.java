// Stand-in for Minecraft's GuiGraphics: paints fills, text and item/texture placeholders into a BufferedImage through Java2D.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public class GuiGraphics {
    private static final Font METRICS = new Font();
    private final BufferedImage image;
    private final Graphics2D g;
    private final double scale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> drawnText = new ArrayList<>();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(this);

    /** Paints into the image; one GUI unit is {@code scale} image pixels. */
    public GuiGraphics(BufferedImage image, double scale) {
        this.image = image;
        this.scale = scale;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setComposite(AlphaComposite.SrcOver);
    }

    /** A frame the size of the window's framebuffer, at the window's GUI scale, cleared to opaque black. */
    public static GuiGraphics forWindow(Window window) {
        BufferedImage img = new BufferedImage(window.m_85441_(), window.m_85442_(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics gfx = new GuiGraphics(img, window.m_85449_());
        gfx.m_280509_(0, 0, gfx.m_280182_(), gfx.m_280206_(), 0xFF000000);
        return gfx;
    }

    /** The text drawn so far, in drawing order (what a player reads on the screen). */
    public List<String> drawnText() {
        return drawnText;
    }

    public BufferedImage getImage() {
        return image;
    }

    // ---- state

    public PoseStack m_280168_() {
        return pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    public int m_280182_() {
        return (int) Math.ceil(image.getWidth() / scale);
    }

    public int m_280206_() {
        return (int) Math.ceil(image.getHeight() / scale);
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /**
     * Flushing does nothing here, since each call paints straight into the image; the game instead
     * draws its batched buffers at this point.
     */
    public void m_280262_() {
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale),
                (int) Math.ceil((x2 - x1) * scale), (int) Math.ceil((y2 - y1) * scale));
        Rectangle top = scissors.peekLast();
        if (top != null) {
            r = r.intersection(top);
            if (r.isEmpty()) r = new Rectangle(r.x, r.y, 0, 0);
        }
        scissors.addLast(r);
    }

    public void m_280618_() {
        scissors.pollLast();
    }

    private void prepare() {
        prepare(pose.m_85850_().m_252922_());
    }

    private void prepare(Matrix4f m) {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peekLast());
        AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
        // Only the 2D part of the pose is used (x/y scale, shear and translation); z is dropped,
        // so a later draw always covers an earlier one, unlike the game, where depth decides.
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setTransform(t);
    }

    // ---- fills

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        prepare();
        g.setColor(new Color(color, true));
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        prepare();
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        g.setPaint(new GradientPaint(0, top, new Color(colorTop, true), 0, bottom, new Color(colorBottom, true)));
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), top, Math.abs(x2 - x1), bottom - top));
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
        m_280509_(x, y, x + width, y + 1, color);
        m_280509_(x, y + height - 1, x + width, y + height, color);
        m_280509_(x, y + 1, x + 1, y + height - 1, color);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- text

    private int text(String s, int x, int y, int color, boolean shadow) {
        return text(s, x, y, color, shadow, pose.m_85850_().m_252922_());
    }

    /** Text under an explicit matrix (batched text drawn into this GUI's buffer source). */
    int text(String s, float x, float y, int color, boolean shadow, Matrix4f matrix) {
        drawnText.add(s);
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        java.awt.Font awt = Font.awtFont();
        if (awt != null && !s.isEmpty()) {
            prepare(matrix);
            g.setFont(awt);
            if (shadow) {
                int sc = ((color & 0xFCFCFC) >> 2) | (color & 0xFF000000);
                g.setColor(new Color(sc, true));
                g.drawString(s, x + 1f, y + 1f + Font.ASCENT);
            }
            g.setColor(new Color(color, true));
            g.drawString(s, x, y + Font.ASCENT);
        }
        return (int) x + METRICS.m_92895_(s) + (shadow ? 1 : 0);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? x : text(text, x, y, color, shadow);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280649_(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int own = text.getColor();
        if (own != -1) color = (color & 0xFF000000) | (own & 0xFFFFFF);
        return text(text.getString(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        m_280137_(font, text, x, y, color);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280614_(font, text, x - font.m_92852_(text) / 2, y, color, true);
    }

    // ---- items and textures (placeholders)

    public void m_280480_(ItemStack stack, int x, int y) {
        // No item model is drawn, unlike the game: instead a square tinted from the hash of the
        // item's registry id, a darker border, and the first letter of the id's path.
        if (stack == null || stack.m_41619_()) return;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String key = id == null ? "?" : id.toString();
        int rgb = tint(key);
        m_280509_(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | darker(rgb));
        m_280509_(x + 2, y + 2, x + 14, y + 14, 0xFF000000 | rgb);
        String path = id == null ? "?" : id.m_135815_();
        String letter = path.isEmpty() ? "?" : path.substring(0, 1).toUpperCase();
        text(letter, x + 3, y + 2, 0xFFFFFFFF, true);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        m_280480_(stack, x, y);
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        m_280302_(font, stack, x, y, null);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        m_280370_(font, stack, x, y);
    }

    /**
     * Only the count text is drawn; the game's durability bar and cooldown overlay are not.
     */
    public void m_280302_(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack == null || stack.m_41619_()) return;
        if (stack.m_41613_() == 1 && countText == null) return;
        String s = countText != null ? countText : String.valueOf(stack.m_41613_());
        m_280056_(font, s, x + 19 - 2 - font.m_92895_(s), y + 6 + 3, 0xFFFFFF, true);
    }

    /**
     * The texture is not sampled, and u, v and the texture sizes are ignored; the game copies that
     * texture region, while this draws a tinted placeholder box.
     */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        placeholder(texture.toString(), x, y, width, height);
    }

    public void m_280159_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
        placeholder(sprite.name().toString(), x, y, width, height);
    }

    /**
     * The tint is scaled by the shader colour, and alpha is 0xC0 times the clamped shader alpha,
     * so a shader alpha of 0.5 gives 0x60.
     */
    private void placeholder(String key, int x, int y, int width, int height) {
        float[] c = RenderSystem.getShaderColor();
        int rgb = tint(key);
        int r = (int) (((rgb >> 16) & 0xFF) * c[0]);
        int gr = (int) (((rgb >> 8) & 0xFF) * c[1]);
        int b = (int) ((rgb & 0xFF) * c[2]);
        int a = (int) (0xC0 * Math.max(0f, Math.min(1f, c[3])));
        int fillColor = (a << 24) | (r << 16) | (gr << 8) | b;
        m_280509_(x, y, x + width, y + height, fillColor);
        m_280637_(x, y, width, height, (a << 24) | darker((r << 16) | (gr << 8) | b));
    }

    private static int tint(String key) {
        int h = key.hashCode();
        return Color.HSBtoRGB((h & 0xFFFF) / 65536f, 0.45f + ((h >>> 16) & 0xFF) / 1020f, 0.8f) & 0xFFFFFF;
    }

    private static int darker(int rgb) {
        return ((rgb & 0xFEFEFE) >> 1);
    }
}
