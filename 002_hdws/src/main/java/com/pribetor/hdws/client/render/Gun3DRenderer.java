/*
 * Draws IGun item stacks as 3D previews inside GUI slot rectangles, and returns false only when a
 * stack cannot be handled or something throws, so the caller can draw its PNG. Each stack gets a
 * key made of its gun id plus its stable NBT. renderInternal reuses a cached Bake texture for that
 * key, or spends a small per-time-window budget on createBake, or falls back to renderDirect for
 * keys marked dead. createBake draws the model into a square offscreen FBO and reads back alpha to
 * refit scale and centre over several passes, then copies the cropped region into its own texture.
 * Static maps keep textures, measured spans, retry times and strike counts, and clearCache or
 * invalidate drops them.
 */
package com.pribetor.hdws.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Inventory gun preview. The 3D gun is baked into an offscreen FBO, cropped to its opaque bounds and
 * the cropped texture is blitted into the slot rect. Models that cannot be baked are rendered directly
 * into the GUI, clipped to the slot rect with scissor. Any frame exception returns false and the caller
 * shows the PNG, so the inventory can never crash from this renderer.
 */
public final class Gun3DRenderer {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Gun3DRenderer() {
    }

    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();

    /**
     * Fraction of the slot's effective rect the model's long side fills, used by both blitBake and
     * renderDirect.
     */
    private static final float FILL = 0.90f;
    private static final float BASE_PITCH = 15f;
    private static final float BASE_YAW = 0f;
    /**
     * Fixed packed light value passed to every item render here.
     */
    private static final int LIGHT = 0x00F000F0;
    /**
     * The same display context is used for baking and for direct rendering, so both paths pose the
     * model the same way.
     */
    private static final net.minecraft.world.item.ItemDisplayContext CONTEXT =
            net.minecraft.world.item.ItemDisplayContext.FIXED;
    /**
     * Assumed model extent in model units, used only for first guesses at scale before anything
     * has been measured.
     */
    private static final float TYPICAL_SPAN = 1.6f;

    // Bake tuning (crop + fit).
    private static final int MIN_BAKE = 64;
    private static final int MAX_BAKE = 2048;
    /**
     * Target long side of the cropped model as a fraction of the FBO edge; the fit loop grows the
     * scale until the crop reaches this.
     */
    private static final float BAKE_FILL = 0.92f;
    /**
     * A crop whose long side is below 30% of the FBO triggers a large scale jump, capped at 8x,
     * instead of the fine correction.
     */
    private static final float MIN_FIT = 0.30f;
    /**
     * The fit loop gives up after nine renders and counts the attempt as a strike.
     */
    private static final int MAX_FIT_ATTEMPTS = 9;
    /**
     * Pixels with alpha above 8 out of 255 count as part of the model when measuring the bounding
     * box.
     */
    private static final int ALPHA_THRESHOLD = 8;

    // Caches
    private static final java.util.Map<String, Boolean> INDEX_CACHE = new java.util.HashMap<>();
    /**
     * Keys that failed three bake attempts; they go straight to renderDirect until invalidate or
     * clearCache removes them.
     */
    private static final java.util.Map<String, Boolean> BAKE_DEAD = new java.util.HashMap<>();
    /**
     * Per key {spanX, spanY, ox, oy} in model units from the last successful fit. It is stored
     * before the texture copy, so it can outlive a bake whose GL copy threw.
     */
    private static final java.util.Map<String, float[]> MEASURED = new java.util.HashMap<>();
    /**
     * Earliest time in milliseconds at which the key may be baked again.
     */
    private static final java.util.Map<String, Long> RETRY_AT = new java.util.HashMap<>();
    /**
     * Failed bake count per key; markSuccess clears it.
     */
    private static final java.util.Map<String, Integer> STRIKES = new java.util.HashMap<>();

    /**
     * Cap on cached baked textures before least-recently-used ones are deleted.
     */
    private static final int MAX_BAKES = 128;
    /**
     * Access-ordered map (third constructor argument true), so each get moves the key to the end.
     * When a put pushes the size past MAX_BAKES, the eldest, least recently used bake has its
     * texture deleted and is evicted.
     */
    private static final java.util.Map<String, Bake> BAKES =
            new java.util.LinkedHashMap<>(128, 0.75f, true) {
                @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, Bake> eldest) {
                    if (size() > MAX_BAKES) { eldest.getValue().destroy(); return true; }
                    return false;
                }
            };
    /**
     * Offscreen targets keyed by edge size and access-ordered; ensureFbo keeps at most four.
     */
    private static final java.util.LinkedHashMap<Integer, TextureTarget> FBOS =
            new java.util.LinkedHashMap<>(8, 0.75f, true);
    /**
     * Reused direct readback buffer in native order; readPixels replaces it with a larger one when
     * a read needs more bytes.
     */
    private static java.nio.ByteBuffer READ_BUF = java.nio.ByteBuffer.allocateDirect(256 * 256 * 4)
            .order(java.nio.ByteOrder.nativeOrder());

    /**
     * At most four bake attempts, including upgrades, per budget window.
     */
    private static final int MAX_BAKES_PER_FRAME = 4;
    /**
     * Bakes render at twice the needed resolution so the linear-filtered blit scales them down.
     */
    private static final int SSAA = 2;
    private static int bakesThisFrame = 0;
    private static long lastFrameStamp = -1L;
    /**
     * Minimum gap between bake attempts for the same key, set before each attempt.
     */
    private static final long RETRY_DELAY_MS = 1000L;

    /**
     * Returns true whenever it took charge of the cell, even if nothing was drawn (off-screen,
     * budget spent, retry pending). It returns false only for stacks it cannot handle, so a busy
     * frame leaves the cell empty instead of showing the PNG.
     */
    private static boolean renderInternal(GuiGraphics gfx, ItemStack stack, int x, int y,
                                          int width, int height, int rotation, float aspectHint) {
        if (width <= 0 || height <= 0) return false;
        if (stack.m_41619_() || !(stack.m_41720_() instanceof IGun)) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        String gunId = getGunId(stack);
        if (gunId == null) return false;
        if (!hasClientIndex(gunId)) return false;
        String key = displayKey(stack);
        // Off-screen cells count as handled and cost no bake budget.
        if (!isVisible(x, y, width, height, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_())) return true;

        resetFrameBudget();
        // Device pixels needed for the cell's long side; bake size is derived from this.
        int needPx = neededDevicePixels(mc, width, height, rotation);

        Bake bake = BAKES.get(key);
        if (bake != null) {
            // Rebake at a larger FBO when the slot now needs more pixels than the cached bake has.
            int want = bakeSizeFor(needPx);
            // upgradeFailed stops repeated upgrade attempts on this Bake instance, while the old
            // bake keeps being drawn.
            if (!bake.upgradeFailed && want > bake.fboSize && bakesThisFrame < MAX_BAKES_PER_FRAME && canAttempt(key)) {
                bakesThisFrame++; markAttempt(key);
                Bake bigger = createBake(mc, stack, key, want);
                if (bigger != null) { markSuccess(key);
                    LOGGER.info("[HDWS] Rebake '{}' up to FBO {}px", key, want);
                    // The new bake replaces the entry under the same key, which does not change
                    // the map size, and then the old texture is freed.
                    BAKES.put(key, bigger); bake.destroy(); bake = bigger;
                } else bake.upgradeFailed = true;
            }
            blitBake(gfx, bake, x, y, width, height, rotation);
            return true;
        }
        // Dead keys skip baking entirely and draw the live model every frame.
        if (BAKE_DEAD.containsKey(key)) { renderDirect(mc, gfx, stack, gunId, key, x, y, width, height, rotation, aspectHint); return true; }
        // Only a first bake for this key reaches here; it needs both budget and an expired retry
        // delay.
        if (bakesThisFrame < MAX_BAKES_PER_FRAME && canAttempt(key)) {
            bakesThisFrame++; markAttempt(key);
            bake = createBake(mc, stack, key, bakeSizeFor(needPx));
            if (bake != null) { markSuccess(key);
                LOGGER.info("[HDWS] Bake '{}' ok: crop {}px @FBO{}", key, bake.longSidePx, bake.fboSize);
                BAKES.put(key, bake); blitBake(gfx, bake, x, y, width, height, rotation); return true;
            }
            // When the bake failed but an earlier fit left measurements, draw the live model at
            // the measured scale; otherwise the cell stays empty this frame.
            if (MEASURED.containsKey(key)) renderDirect(mc, gfx, stack, gunId, key, x, y, width, height, rotation, aspectHint);
            return true;
        }
        // Budget spent or retry pending: nothing is drawn now, and a later call tries again.
        return true;
    }

    /** Render the live model straight into the GUI, clipped to the slot rect. */
    private static void renderDirect(Minecraft mc, GuiGraphics gfx, ItemStack stack, String gunId,
                                     String key, int x, int y, int width, int height, int rotation, float aspectHint) {
        // Odd rotations (90° / 270°) swap the cell's width and height.
        boolean odd = (rotation & 1) != 0;
        // Width and height are swapped for odd rotations, so fitting is done in the model's own
        // unrotated frame.
        float effW = odd ? height : width, effH = odd ? width : height;
        float scale, offX = 0f, offY = 0f;
        float[] m = MEASURED.get(key);
        // With measurements, scale fits the measured spans, and the offsets shift the model back
        // by its measured centre. Example: in a 16x16 cell with spans 2.0 and 0.8, scale = min(8,
        // 20)*0.9 = 7.2 GUI px per model unit.
        if (m != null && m[0] > 1e-4f && m[1] > 1e-4f) {
            scale = Math.min(effW / m[0], effH / m[1]) * FILL;
            offX = -scale * m[2]; offY = scale * m[3];
        } else {
            // Without measurements, use the caller's aspect hint if it is meaningful, else a
            // per-type guess. Example: 16x16 with aspect 3.2 gives min(16, 51.2)*0.9/1.6 = 9.
            float modelAspect = aspectHint > 0.05f ? aspectHint : typeAspect(gunId);
            scale = Math.min(effW, effH * modelAspect) * FILL / TYPICAL_SPAN;
        }
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        // Any exception from this call is ignored so it cannot stop the draw.
        try { com.tacz.guns.util.RenderDistance.markGuiRenderTimestamp(); } catch (Throwable ignore) { }
        // Scissor to the slot rect so an oversized model cannot spill into neighbouring slots.
        gfx.m_280588_(x, y, x + width, y + height);
        PoseStack posestack = RenderSystem.getModelViewStack();
        // The transform goes on the global model-view stack, not gfx's pose, and is pushed here
        // and popped in finally.
        posestack.m_85836_();
        try {
            // Set on every draw because other renderers may change the atlas filter between
            // frames.
            prepareAtlasFilter(mc);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // Centre, flip Y and scale the model in the global model-view stack, then apply it.
            // These offset signs match renderGunInto, so the centre measured in the bake lines up
            // here too.
            posestack.m_85837_(x + width / 2.0 + offX, y + height / 2.0 + offY, 200.0);
            // The Y flip turns the GUI's downward Y into the model's upward Y.
            posestack.m_85841_(1.0f, -1.0f, 1.0f);
            posestack.m_85841_(scale, scale, scale);
            // Rotation counts quarter turns and is applied before the base pitch and yaw, so it
            // turns the whole posed model within the cell.
            if (rotation != 0) posestack.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(rotation * 90f));
            posestack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(BASE_PITCH));
            posestack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(BASE_YAW));
            RenderSystem.applyModelViewMatrix();
            // The item gets an identity pose because the whole transform is already in the applied
            // model-view matrix.
            PoseStack tmpPose = new PoseStack();
            com.mojang.blaze3d.platform.Lighting.m_84930_();
            mc.m_91291_().m_269128_(stack, CONTEXT, LIGHT, OverlayTexture.f_118083_, tmpPose, buffer, null, 0);
            // Flushes the batched geometry while this model-view matrix is still applied.
            buffer.m_109911_();
            // Restore depth test and flat lighting for whatever is drawn next.
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            com.mojang.blaze3d.platform.Lighting.m_84931_();
            RenderSystem.disableBlend();
        } finally {
            // Restore the screen matrix stack so text/quads after us are intact.
            posestack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            // Releases the scissor pushed above.
            gfx.m_280618_();
        }
    }

    // -------------------- bake --------------------

    /** Render the gun into one square offscreen FBO, then crop to its opaque bounds. */
    @Nullable
    private static Bake createBake(Minecraft mc, ItemStack stack, String key, int fboSize) {
        // FBOs are shared by size, so bakes of the same size reuse one target.
        TextureTarget fbo = ensureFbo(fboSize);
        if (fbo == null) return null;

        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        RenderTarget main = mc.m_91385_();
        // Copies the projection and sorting now so the finally block can put the GUI's back.
        Matrix4f prevProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting prevSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        int plainTex = -1;
        // Records scissor state so the finally block can re-enable it after it is turned off
        // below.
        boolean hadScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            // Flushes pending GUI geometry before the target switches, so it lands on the main
            // target.
            buffer.m_109911_();
            // Scissor off so the whole FBO can be written and read.
            RenderSystem.disableScissor();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            try { com.tacz.guns.util.RenderDistance.markGuiRenderTimestamp(); } catch (Throwable ignore) { }

            // Orthographic projection in FBO pixels with y=0 at the top. The depth range of 1000
            // to 21000, together with the -11000 translate, puts model z=0 in the middle of the
            // range, leaving about ±10000 units of depth.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, fboSize, fboSize, 0f, 1000f, 21000f), VertexSorting.f_276633_);
            modelView.m_85836_();
            modelView.m_166856_();
            modelView.m_252880_(0f, 0f, -11000f);
            RenderSystem.applyModelViewMatrix();

            // Binds the FBO with its viewport; every later clear, draw and glReadPixels goes to it
            // until main is rebound.
            fbo.m_83947_(true);
            prepareAtlasFilter(mc);

            // Iteratively recentre and rescale until the model fills the FBO without touching its border.
            float s = fboSize * 0.5f / TYPICAL_SPAN;
            float ox = 0f, oy = 0f;
            int[] fit = null;
            for (int attempt = 0; attempt < MAX_FIT_ATTEMPTS; attempt++) {
                // Clears to transparent each pass so readBBox sees only this pass's pixels.
                clearBake();
                renderGunInto(mc, buffer, stack, fboSize, s, ox, oy);
                int[] bb = readBBox(fboSize);
                // Nothing visible means the model was too small or off-centre, so grow 4x and
                // recentre from zero.
                if (bb == null) { s *= 4f; ox = 0f; oy = 0f; continue; }
                // Bounding box centre minus FBO centre, in pixels. Rows come from glReadPixels
                // bottom-up, which is why a positive cy raises oy, and renderGunInto adds s*oy to
                // the Y translation.
                float cx = ((bb[0] + bb[1]) * 0.5f) - fboSize * 0.5f;
                float cy = ((bb[2] + bb[3]) * 0.5f) - fboSize * 0.5f;
                // Pixel offsets divide by s to become model units and accumulate across passes,
                // limited by clampOffset.
                ox = clampOffset(ox + cx / s);
                oy = clampOffset(oy + cy / s);
                float longSide = Math.max(bb[1] - bb[0] + 1, bb[3] - bb[2] + 1);
                // The offsets were already corrected above, so the next pass both recentres and
                // shrinks by 0.6.
                if (touchesBorder(bb, fboSize)) { s *= 0.6f; continue; }
                // Jump straight toward the target size, but by at most 8x per pass.
                if (longSide < fboSize * MIN_FIT) { s *= Math.min(fboSize * BAKE_FILL / longSide, 8f); continue; }
                // Fine correction. Example: FBO 94 targets 86.48 px; a 70 px long side scales s by
                // about 1.235. A crop within 1.5 px of the target is accepted.
                if (longSide < fboSize * BAKE_FILL - 1.5f) { s *= (fboSize * BAKE_FILL) / longSide; continue; }
                fit = bb; break;
            }
            if (fit == null) {
                int n = STRIKES.merge(key, 1, Integer::sum);
                if (n >= 3) { BAKE_DEAD.put(key, Boolean.TRUE); LOGGER.info("[HDWS] Bake '{}' dead after {} strikes", key, n); }
                LOGGER.info("[HDWS] Bake '{}': fit failed, retry later", key);
                return null;
            }
            // The bounding box is inclusive, so +1 gives the crop size in pixels.
            int cw = fit[1] - fit[0] + 1, ch = fit[3] - fit[2] + 1;
            float spanX = cw / s, spanY = ch / s;
            // Spans in model units do not depend on FBO size, so renderDirect and blitBake can fit
            // them to any cell.
            MEASURED.put(key, new float[]{spanX, spanY, ox, oy});

            plainTex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, plainTex);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Allocates an empty texture of exactly the crop size before the copy fills it.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, cw, ch, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
            // Copies from the still-bound FBO using the same bottom-left origin as readPixels, so
            // texture row 0 is the crop's bottom row.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, fit[0], fit[2], cw, ch);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            // pxPerUnit records the final fit scale in FBO pixels per model unit.
            return new Bake(plainTex, spanX, spanY, s, Math.max(cw, ch), fboSize);
        } catch (Throwable t) {
            LOGGER.info("[HDWS] Bake '{}' GL failure ({}) — direct render", key, t.toString());
            int n = STRIKES.merge(key, 1, Integer::sum);
            if (n >= 3) { BAKE_DEAD.put(key, Boolean.TRUE); LOGGER.info("[HDWS] Bake '{}' dead after {} strikes", key, n); }
            if (plainTex != -1) { try { GL11.glDeleteTextures(plainTex); } catch (Throwable ig) { } }
            return null;
        } finally {
            // Runs on success, failure and throw alike: restores the model-view and projection,
            // rebinds the main target, and sets fixed depth, blend, cull and lighting states for
            // the GUI.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(prevProjection, prevSorting);
            main.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            Lighting.m_84930_();
            if (hadScissor) GlStateManager._enableScissorTest();
        }
    }

    private static void renderGunInto(Minecraft mc, MultiBufferSource.BufferSource buffer, ItemStack stack,
                                      int fboSize, float s, float ox, float oy) {
        PoseStack pose = new PoseStack();
        // Places the model centre at the FBO centre, minus the accumulated offset scaled to
        // pixels.
        pose.m_252880_(fboSize / 2.0f - s * ox, fboSize / 2.0f + s * oy, 0f);
        // Y is scaled by -s because the ortho projection grows Y downward.
        pose.m_85841_(s, -s, s);
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(BASE_PITCH));
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(BASE_YAW));
        RenderSystem.enableDepthTest();
        Lighting.m_84930_();
        // The bake passes its transform through a local pose; the global model-view holds only
        // createBake's depth translate.
        mc.m_91291_().m_269128_(stack, CONTEXT, LIGHT,
                OverlayTexture.f_118083_, pose, buffer, null, 0);
        buffer.m_109911_();
    }

    private static void clearBake() {
        // Masks are opened first so the clear reaches every channel and depth regardless of
        // earlier state.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        // Transparent black leaves alpha 0 wherever the model does not draw, which is what
        // readBBox detects.
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        RenderSystem.clearDepth(1.0);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, true);
    }

    @Nullable
    private static TextureTarget ensureFbo(int size) {
        // The access-ordered get marks this size as recently used.
        TextureTarget t = FBOS.get(size);
        if (t == null) {
            // Creation failure returns null, which createBake treats as a failed bake without a
            // strike.
            try { t = new TextureTarget(size, size, true, Minecraft.f_91002_); }
            catch (Throwable th) { return null; }
            t.m_83931_(0f, 0f, 0f, 0f);
            FBOS.put(size, t);
            // Evicts least recently used sizes beyond four and destroys their targets; the one
            // just added is newest and survives.
            while (FBOS.size() > 4) {
                Integer eldestKey = FBOS.keySet().iterator().next();
                TextureTarget old = FBOS.remove(eldestKey);
                try { old.m_83930_(); } catch (Throwable ig) { }
            }
        }
        return t;
    }

    private static void readPixels(int x, int y, int w, int h) {
        // Example: a 94 px FBO needs 35344 bytes and fits the initial 256x256 buffer, while 2048
        // needs 16 MiB and forces a new allocation.
        int bytes = w * h * 4;
        if (READ_BUF.capacity() < bytes) READ_BUF = java.nio.ByteBuffer.allocateDirect(bytes).order(java.nio.ByteOrder.nativeOrder());
        READ_BUF.clear(); READ_BUF.limit(bytes);
        // Reads from whatever framebuffer is bound, which in createBake is the bake FBO.
        GL11.glReadPixels(x, y, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, READ_BUF);
    }

    @Nullable
    private static int[] readBBox(int fboSize) {
        // Rows are tightly packed because RGBA byte rows are always multiples of four, so the row
        // stride below is fboSize*4.
        readPixels(0, 0, fboSize, fboSize);
        int minC = Integer.MAX_VALUE, maxC = -1, minR = Integer.MAX_VALUE, maxR = -1;
        for (int r = 0; r < fboSize; r++) {
            int rowOff = r * fboSize * 4;
            for (int c = 0; c < fboSize; c++) {
                int alpha = READ_BUF.get(rowOff + c * 4 + 3) & 0xFF;
                if (alpha > ALPHA_THRESHOLD) {
                    if (c < minC) minC = c; if (c > maxC) maxC = c;
                    if (r < minR) minR = r; if (r > maxR) maxR = r;
                }
            }
        }
        // Returns {minCol, maxCol, minRow, maxRow}, inclusive with rows bottom-up, or null when no
        // pixel passes the alpha threshold.
        return maxC < 0 ? null : new int[]{minC, maxC, minR, maxR};
    }

    private static boolean touchesBorder(int[] bb, int fboSize) {
        // Any pixel on the outer ring counts, since the model may continue past the FBO edge.
        return bb[0] <= 0 || bb[2] <= 0 || bb[1] >= fboSize - 1 || bb[3] >= fboSize - 1;
    }

    /**
     * Keeps the accumulated centre offset within ±4 model units so a bad measurement cannot push
     * the model far off the FBO.
     */
    private static float clampOffset(float v) { return Math.max(-4f, Math.min(4f, v)); }

    private static void blitBake(GuiGraphics gfx, Bake bake, int x, int y, int width, int height, int rotation) {
        boolean odd = (rotation & 1) != 0;
        float effW = odd ? height : width, effH = odd ? width : height;
        // k is GUI pixels per model unit. Example: spans 2.0 and 0.8 in a 16x16 cell give k = 7.2,
        // dw = 7.2 and dh = 2.88, a 14.4x5.76 quad.
        float k = Math.min(effW / bake.spanX, effH / bake.spanY) * FILL;
        // Half extents are capped at half the cell, so the quad never exceeds the cell.
        float dw = Math.min(bake.spanX * k * 0.5f, effW * 0.5f);
        float dh = Math.min(bake.spanY * k * 0.5f, effH * 0.5f);

        // Remember any active scissor box so it can be restored after our own scissor.
        int[] prevBox = null;
        // A scissor box active before this call is read here and set again in finally, after the
        // cell's own scissor is released.
        boolean hadScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (hadScissor) {
            try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
                java.nio.IntBuffer buf = stack.mallocInt(4);
                GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, buf);
                prevBox = new int[]{buf.get(0), buf.get(1), buf.get(2), buf.get(3)};
            }
        }
        gfx.m_280588_(x, y, x + width, y + height);
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        try {
            // Z of 150 puts the quad above the slot background.
            pose.m_252880_(x + width / 2.0f, y + height / 2.0f, 150f);
            // The flip makes v=0, the crop's bottom row, land at the bottom of the cell.
            pose.m_85841_(1f, -1f, 1f);
            if (rotation != 0) pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(rotation * 90f));
            RenderSystem.enableBlend();
            // Source colour is added unscaled, which treats the baked texels as already multiplied
            // by alpha.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // Depth test off so earlier GUI depth cannot hide the quad; it is re-enabled after the
            // draw.
            RenderSystem.disableDepthTest();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderTexture(0, bake.texId);
            RenderSystem.disableCull();
            Matrix4f m = pose.m_85850_().m_252922_();
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // Corners run counter-clockwise in model space; culling is off, so the Y flip's
            // winding change does not matter.
            bb.m_252986_(m, -dw, -dh, 0f).m_7421_(0f, 0f).m_5752_();
            bb.m_252986_(m, -dw, dh, 0f).m_7421_(0f, 1f).m_5752_();
            bb.m_252986_(m, dw, dh, 0f).m_7421_(1f, 1f).m_5752_();
            bb.m_252986_(m, dw, -dh, 0f).m_7421_(1f, 0f).m_5752_();
            BufferUploader.m_231202_(bb.m_231175_());
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
        } finally {
            pose.m_85849_();
            gfx.m_280618_();
            if (prevBox != null) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
                GL11.glScissor(prevBox[0], prevBox[1], prevBox[2], prevBox[3]);
            }
        }
    }

    // budget / retry / size
    private static void resetFrameBudget() {
        // Budget resets only once at least 8 ms have passed since the last reset. Calls within one
        // frame share a budget, and at frame times under 8 ms one budget spans several frames.
        long now = net.minecraft.Util.m_137550_();
        if (lastFrameStamp < 0 || now - lastFrameStamp >= 8) { lastFrameStamp = now; bakesThisFrame = 0; }
    }
    private static boolean canAttempt(String key) { Long at = RETRY_AT.get(key); return at == null || net.minecraft.Util.m_137550_() >= at; }
    /**
     * Set before every attempt; markSuccess removes it, so only failures delay the next try.
     */
    private static void markAttempt(String key) { RETRY_AT.put(key, net.minecraft.Util.m_137550_() + RETRY_DELAY_MS); }
    private static void markSuccess(String key) { RETRY_AT.remove(key); STRIKES.remove(key); }

    private static int neededDevicePixels(Minecraft mc, int width, int height, int rotation) {
        boolean odd = (rotation & 1) != 0;
        float effW = odd ? height : width, effH = odd ? width : height;
        // GUI scale converts GUI units to device pixels; values below 1 are treated as 1.
        float guiScale = (float) mc.m_91268_().m_85449_();
        // The long side of the rotated cell sets the size, for example 16 GUI units at scale 2
        // gives 32 px.
        return (int) Math.ceil(Math.max(effW, effH) * Math.max(1f, guiScale));
    }
    private static int bakeSizeFor(int needPx) {
        // Example: 1200 needed px gives round(1173.9) = 1174, doubled to 2348 and capped at 2048.
        int size = Math.round((needPx * FILL) / BAKE_FILL);
        size *= SSAA; size = Math.max(size, MIN_BAKE); size = Math.min(size, MAX_BAKE);
        return size;
    }
    private static void prepareAtlasFilter(Minecraft mc) {
        // Calls the atlas texture's filter setter with both flags false before each draw; any
        // error is ignored.
        try { mc.m_91097_().m_118506_(TextureAtlas.f_118259_).m_117960_(false, false); } catch (Throwable ig) { }
    }

    // misc
    private static boolean hasClientIndex(String gunId) {
        // Results, false included, are cached per gun id, so a missing index is not looked up
        // again until clearCache.
        Boolean c = INDEX_CACHE.get(gunId); if (c != null) return c;
        boolean ok = false;
        try { ResourceLocation rl = ResourceLocation.m_135820_(gunId); ok = rl != null && TimelessAPI.getClientGunIndex(rl).isPresent(); } catch (Throwable ignore) { ok = false; }
        INDEX_CACHE.put(gunId, ok); return ok;
    }
    /**
     * Width-to-height guess per gun type; unknown types, missing types and unparseable ids give
     * 3.2.
     */
    private static float typeAspect(String gunId) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(gunId);
        if (id == null) return 3.2f;
        return TimelessAPI.getClientGunIndex(id).map(idx -> {
            String t = idx.getType() == null ? "" : idx.getType().toUpperCase();
            switch (t) { case "PISTOL": return 2.1f; case "SMG": return 2.6f; case "RIFLE": return 3.4f;
                case "SHOTGUN": return 3.4f; case "SNIPER": return 4.4f; case "MG": return 4.0f;
                default: return 3.2f; }
        }).orElse(3.2f);
    }

    @Nullable
    private static String displayKey(ItemStack stack) {
        String gunId = getGunId(stack);
        if (gunId == null) return null;
        CompoundTag tag = stack.m_41783_();
        // No tag, or an empty one, keys by gun id alone.
        if (tag == null || tag.m_128456_()) return gunId;
        // Works on a copy so removing volatile keys does not change the stack.
        CompoundTag copy = tag.m_6426_();
        // Ammo count, chamber state and fire mode change often but do not change the model, so
        // they are dropped and such changes reuse the same bake.
        for (String k : VOLATILE_NBT_KEYS) copy.m_128473_(k);
        if (copy.m_128456_()) return gunId;
        StringBuilder sb = new StringBuilder(gunId).append('#');
        appendTag(sb, copy);
        return sb.toString();
    }
    private static final String[] VOLATILE_NBT_KEYS = {"GunCurrentAmmoCount", "HasBulletInBarrel", "GunFireMode"};
    /**
     * Writes a canonical string: compound keys are sorted, so tags with the same content give the
     * same key whatever their insertion order, while list elements keep their order.
     */
    private static void appendTag(StringBuilder sb, Tag t) {
        if (t instanceof CompoundTag compound) {
            java.util.List<String> keys = new java.util.ArrayList<>(compound.m_128431_());
            java.util.Collections.sort(keys);
            sb.append('{');
            for (String k : keys) {
                sb.append(k).append(':');
                Tag v = compound.m_128423_(k); if (v != null) appendTag(sb, v); sb.append(';');
            }
            sb.append('}');
        } else if (t instanceof net.minecraft.nbt.CollectionTag<?> list) {
            sb.append('[');
            for (Object el : list) { appendTag(sb, (Tag) el); sb.append(','); }
            sb.append(']');
        } else sb.append(t.m_7916_());
    }

    /** Resets the per-frame bake budget at the start of a GUI frame. */
    public static void beginFrame() { resetFrameBudget(); }

    /** Public entry — wrapped so ANY throw falls back to the PNG (return false) instead of crashing. */
    public static boolean renderGun3D(GuiGraphics gfx, ItemStack stack, int x, int y,
                                      int width, int height, int rotation, float aspectHint) {
        // Catches Throwable, not only Exception, so errors in rendering also fall back to the PNG.
        try {
            return renderInternal(gfx, stack, x, y, width, height, rotation, aspectHint);
        } catch (Throwable t) {
            LOGGER.error("[HDWS] renderGun3D failed, PNG fallback", t);
            return false;
        }
    }

    /**
     * Owns one GL texture, which destroy deletes. spanX and spanY drive blitBake's fit, fboSize is
     * compared when deciding on an upgrade, and upgradeFailed applies only to this instance.
     */
    private static final class Bake {
        final int texId; final float spanX; final float spanY; final float pxPerUnit;
        final int longSidePx; final int fboSize; boolean upgradeFailed;
        Bake(int texId, float spanX, float spanY, float pxPerUnit, int longSidePx, int fboSize) {
            this.texId = texId; this.spanX = spanX; this.spanY = spanY; this.pxPerUnit = pxPerUnit;
            this.longSidePx = longSidePx; this.fboSize = fboSize;
        }
        void destroy() { try { GL11.glDeleteTextures(texId); } catch (Throwable ignore) { } }
    }

    private static String getGunId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Returns the gun id only when the GunId entry has the checked tag type, and null
        // otherwise.
        return tag != null && tag.m_128425_("GunId", 8) ? tag.m_128461_("GunId") : null;
    }

    /** Against the GUI-scaled window size. */
    public static boolean isVisible(int x, int y, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the window's GUI-scaled width and height as the screen bounds.
        return isVisible(x, y, width, height, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
    }

    public static boolean isVisible(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        // Edges are inclusive: a cell whose right edge is exactly at x=0 still counts as visible.
        return x + width >= 0 && x < screenWidth && y + height >= 0 && y < screenHeight;
    }

    public static void clearCache() {
        // Textures are deleted before the map is cleared, since clear alone would not free them.
        for (Bake bake : BAKES.values()) bake.destroy();
        BAKES.clear(); BAKE_DEAD.clear(); MEASURED.clear(); RETRY_AT.clear(); STRIKES.clear(); INDEX_CACHE.clear();
        for (TextureTarget fbo : FBOS.values()) { try { fbo.m_83930_(); } catch (Throwable ig) { } }
        FBOS.clear();
        // Resetting the stamp makes the next resetFrameBudget start a fresh window.
        bakesThisFrame = 0; lastFrameStamp = -1L;
    }

    public static void invalidate(ItemStack stack) {
        // The key is rebuilt from the stack's current NBT, so it matches only if the stable NBT
        // has not changed since the bake.
        String key = displayKey(stack); if (key == null) return;
        Bake bake = BAKES.remove(key); if (bake != null) bake.destroy();
        // Also clears dead state and measurements, so the next render tries a full new bake;
        // shared FBOs are kept.
        BAKE_DEAD.remove(key); MEASURED.remove(key); RETRY_AT.remove(key); STRIKES.remove(key);
    }
}
