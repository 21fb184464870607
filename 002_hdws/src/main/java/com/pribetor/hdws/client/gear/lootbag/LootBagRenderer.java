/*
 * Draws the loot bag entity in three distance bands. Beyond LootBagConfig.RENDER_DISTANCE_SQR from
 * the given position it is not drawn. Beyond LootBagConfig.LOD_CUBE_DISTANCE_SQR from the camera,
 * a flat grey box is drawn from a block atlas sprite; nearer, the baked model registered under
 * MODEL_RL is drawn. Before the model is drawn, ensureNormalized measures its quad vertices once
 * and stores a scale and offset in static fields shared by every instance, so the model sits
 * centred in X and Z, rests on local Y 0 and has its largest side equal to TARGET_SIZE.
 */
package com.pribetor.hdws.client.gear.lootbag;

import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.gear.lootbag.LootBagConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class LootBagRenderer extends EntityRenderer<LootBagEntity> {

    /**
     * The near-range path fetches this model from the model manager on every draw, and
     * ensureNormalized measures the same model.
     */
    public static final ResourceLocation MODEL_RL =
            new ResourceLocation("hdws", "entity/loot_bag");

    /**
     * Only this sprite's UV bounds are used by the distant box; the vertex colour supplies the
     * grey.
     */
    private static final ResourceLocation WHITE_SPRITE_RL =
            new ResourceLocation("minecraft", "block/white_concrete");

    /**
     * Edge length in blocks that the model's largest side is scaled to; the box's half-width of
     * 0.225 is half of this, so both forms share a footprint.
     */
    private static final float TARGET_SIZE = 0.45f;
    private static final float MODEL_YAW_OFFSET = 180f;
    /**
     * Vertex colour written at every corner of the box, with alpha fixed at 255.
     */
    private static final int GRAY_R = 160;
    private static final int GRAY_G = 160;
    private static final int GRAY_B = 160;

    // Model normalisation cache (written once, read every frame)
    private static boolean normalized = false;
    /**
     * Set by ensureNormalized to TARGET_SIZE divided by the largest extent, or 1 when the model is
     * empty or nearly flat.
     */
    private static float normScale = 1.0f;
    /**
     * Offsets subtracted from vertices before scaling: the X and Z centres of the bounds and the
     * bottom Y.
     */
    private static float normOffX = 0f;
    private static float normOffY = 0f;
    private static float normOffZ = 0f;
    /**
     * Running bounds used only while ensureNormalized runs; each pass resets them to extreme
     * values first.
     */
    private static float minX, minY, minZ, maxX, maxY, maxZ;
    private static boolean anyVertex = false;

    public LootBagRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0f;
    }

    /**
     * Distance is taken from the x, y, z passed in, so a bag past the configured radius is skipped
     * even when it is in view.
     */
    @Override
    public boolean m_5523_(LootBagEntity entity, Frustum frustum, double x, double y, double z) {
        double distSq = entity.m_20275_(x, y, z);
        // RENDER_DISTANCE_SQR is 20 squared; beyond that false is returned without asking the parent.
        if (distSq > LootBagConfig.RENDER_DISTANCE_SQR) return false;
        return super.m_5523_(entity, frustum, x, y, z);
    }

    @Override
    public void m_7392_(LootBagEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Vec3 cameraPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // LOD_CUBE_DISTANCE_SQR is 10 squared. The distance is measured from cameraPos, not from the
        // player.
        double distSq = entity.m_20275_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_);

        // Opens a pose that is closed on both exit paths, so the rotation, scale and translate
        // below stay confined to this entity.
        poseStack.m_85836_();
        // Turns by 180 minus the entity yaw; for example, yaw 90 gives 90 and yaw 0 gives 180.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - entityYaw));

        if (distSq > LootBagConfig.LOD_CUBE_DISTANCE_SQR) {
            renderLoDCube(poseStack, buffers, packedLight);
            // The pose is closed here because the return skips both the later close and the parent
            // call.
            poseStack.m_85849_();
            return;
        }

        BakedModel model = Minecraft.m_91087_().m_91304_().getModel(MODEL_RL);
        // Measures only on the first call; later calls reuse the cached values whatever model is
        // passed.
        ensureNormalized(model);

        // Scale is applied before the translate, so the offset is in model units. With bounds x
        // 0..1, y 0..0.5 and z 0.25..0.75, the offset is (0.5, 0, 0.5) and the scale is 0.45, so
        // corner (1, 0.5, 0.75) lands at (0.225, 0.225, 0.1125).
        poseStack.m_85841_(normScale, normScale, normScale);
        poseStack.m_252880_(-normOffX, -normOffY, -normOffZ);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(InventoryMenu.f_39692_));
        // Uses the same fixed seed 42 and the same queries as ensureNormalized, so the measured
        // quads and the drawn quads come from identical calls.
        RandomSource rand = RandomSource.m_216335_(42L);

        // Render per-face quads
        for (Direction dir : Direction.values()) {
            for (BakedQuad quad : model.m_213637_(null, dir, rand)) {
                // Colour multipliers of 1 keep the quad's own colours, and the incoming packed
                // light is passed on unchanged.
                vc.m_85987_(poseStack.m_85850_(), quad, 1f, 1f, 1f, packedLight, OverlayTexture.f_118083_);
            }
        }
        // Render cullface-null quads
        for (BakedQuad quad : model.m_213637_(null, null, rand)) {
            vc.m_85987_(poseStack.m_85850_(), quad, 1f, 1f, 1f, packedLight, OverlayTexture.f_118083_);
        }

        poseStack.m_85849_();
        // Runs after the pose is closed, so the parent sees the caller's pose without this
        // method's rotation or scaling.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    // ---- LoD cube at distance ----

    private static void renderLoDCube(PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        TextureAtlas atlas = Minecraft.m_91087_().m_91304_()
                .m_119428_(InventoryMenu.f_39692_);
        TextureAtlasSprite sprite = atlas.m_118316_(WHITE_SPRITE_RL);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
        PoseStack.Pose pose = poseStack.m_85850_();

        // The box is 2h = 0.45 wide and t tall, with its base at local Y 0 like the normalised
        // model.
        float h = 0.225f;
        float t = 0.35999998f;

        // 6 faces of the LoD cube, tinted grey
        face(pose, vc, sprite, -h, 0, -h, h, 0, -h, h, t, -h, -h, t, -h,  0, 0, -1, packedLight);
        face(pose, vc, sprite,  h, 0,  h, -h, 0,  h, -h, t,  h,  h, t,  h,  0, 0,  1, packedLight);
        face(pose, vc, sprite, -h, 0,  h, -h, 0, -h, -h, t, -h, -h, t,  h, -1, 0,  0, packedLight);
        face(pose, vc, sprite,  h, 0, -h,  h, 0,  h,  h, t,  h,  h, t, -h,  1, 0,  0, packedLight);
        // Each call lists four corners in order, followed by the outward normal for that face's
        // axis.
        face(pose, vc, sprite, -h, t, -h,  h, t, -h,  h, t,  h, -h, t,  h,  0, 1,  0, packedLight);
        face(pose, vc, sprite, -h, 0,  h,  h, 0,  h,  h, 0, -h, -h, 0, -h,  0, -1, 0, packedLight);
    }

    private static void face(PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite sprite,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4,
                             float nx, float ny, float nz, int light) {
        // Every face maps the whole sprite: corners get (u0, v1), (u1, v1), (u1, v0) and (u0, v0)
        // in that order.
        float u0 = sprite.m_118409_(), u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        Matrix4f mat = pose.m_252922_();
        Matrix3f nmat = pose.m_252943_();
        vc.m_252986_(mat, x1, y1, z1).m_6122_(GRAY_R, GRAY_G, GRAY_B, 255).m_7421_(u0, v1)
          .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nmat, nx, ny, nz).m_5752_();
        vc.m_252986_(mat, x2, y2, z2).m_6122_(GRAY_R, GRAY_G, GRAY_B, 255).m_7421_(u1, v1)
          .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nmat, nx, ny, nz).m_5752_();
        vc.m_252986_(mat, x3, y3, z3).m_6122_(GRAY_R, GRAY_G, GRAY_B, 255).m_7421_(u1, v0)
          .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nmat, nx, ny, nz).m_5752_();
        vc.m_252986_(mat, x4, y4, z4).m_6122_(GRAY_R, GRAY_G, GRAY_B, 255).m_7421_(u0, v0)
          .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nmat, nx, ny, nz).m_5752_();
    }

    // ---- Model normalisation: center XZ + bottom Y -> origin, scale to TARGET_SIZE ----

    private static void ensureNormalized(BakedModel model) {
        // This static flag is shared by all renderer instances, and nothing here clears it once it
        // is set.
        if (normalized) return;

        // Min starts at the largest float and max at its negative, so the first vertex replaces
        // both.
        minX = minY = minZ = Float.MAX_VALUE;
        maxX = maxY = maxZ = -Float.MAX_VALUE;
        anyVertex = false;

        RandomSource rand = RandomSource.m_216335_(42L);
        for (Direction dir : Direction.values()) {
            for (BakedQuad quad : model.m_213637_(null, dir, rand)) {
                accumulate(quad);
            }
        }
        for (BakedQuad quad : model.m_213637_(null, null, rand)) {
            accumulate(quad);
        }

        // Without any vertex the identity transform is kept, and the model is drawn at its own
        // coordinates and size.
        if (anyVertex) {
            float centerX = (minX + maxX) / 2f;
            float centerZ = (minZ + maxZ) / 2f;
            float dimX = maxX - minX;
            float dimY = maxY - minY;
            float dimZ = maxZ - minZ;
            // The largest extent sets the scale; for example, extents 1, 0.5 and 0.5 give 0.45 / 1
            // = 0.45. Below 0.0001 the scale stays 1, which avoids dividing by near zero.
            float maxDim = Math.max(dimX, Math.max(dimY, dimZ));

            // Scale so the largest dimension equals TARGET_SIZE
            normScale = maxDim > 0.0001f ? TARGET_SIZE / maxDim : 1f;
            normOffX = centerX;
            normOffY = minY;     // bottom at local Y=0
            normOffZ = centerZ;
        } else {
            normScale = 1f;
            normOffX = normOffY = normOffZ = 0f;
        }

        // Set only after all values are stored, so each later frame reads a complete transform.
        normalized = true;
    }

    /**
     * Reads the first three ints of each of the four vertices as float bits for x, y and z. The
     * stride is a quarter of the array, so 32 ints give a stride of 8 and vertex 2 starts at index
     * 16.
     */
    private static void accumulate(BakedQuad quad) {
        int[] data = quad.m_111303_();
        // Arrays shorter than 12 cannot hold three values per vertex; they are skipped without
        // setting anyVertex.
        if (data.length < 12) return;
        int stride = data.length / 4;
        for (int v = 0; v < 4; v++) {
            int i = v * stride;
            float x = Float.intBitsToFloat(data[i]);
            float y = Float.intBitsToFloat(data[i + 1]);
            float z = Float.intBitsToFloat(data[i + 2]);
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            anyVertex = true;
        }
    }

    private static float[] minHolder(float initial) { return new float[]{initial}; }
    private static float[] maxHolder(float initial) { return new float[]{initial}; }

    private static boolean accumulate(BakedQuad quad,
                                      float[] mnX, float[] mnY, float[] mnZ,
                                      float[] mxX, float[] mxY, float[] mxZ) {
        int[] data = quad.m_111303_();
        if (data.length < 12) return false;
        int stride = data.length / 4;
        for (int v = 0; v < 4; v++) {
            int i = v * stride;
            float x = Float.intBitsToFloat(data[i]);
            float y = Float.intBitsToFloat(data[i + 1]);
            float z = Float.intBitsToFloat(data[i + 2]);
            mnX[0] = Math.min(mnX[0], x); mxX[0] = Math.max(mxX[0], x);
            mnY[0] = Math.min(mnY[0], y); mxY[0] = Math.max(mxY[0], y);
            mnZ[0] = Math.min(mnZ[0], z); mxZ[0] = Math.max(mxZ[0], z);
        }
        return true;
    }

    /**
     * Returns the block atlas location, the same one both render types in this class are built
     * from.
     */
    @Override
    public ResourceLocation m_5478_(LootBagEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
