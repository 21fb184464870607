// Stand-in for GeckoLib's GeoBlockRenderer: runs the block entity's controllers and the render hooks; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    /**
     * One frame: fetches the model's bones, runs the animation controllers (so the animation they
     * set can be read back), turns the pose to the block's facing, then calls postRender.
     */
    @Override
    public void m_6922_(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                        int packedLight, int packedOverlay) {
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        animatable.getAnimatableInstanceCache().getManagerForId(animatable.m_58899_().hashCode())
                .processControllers(animatable, partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, 0, 0.5);
        rotateBlock(getFacing(animatable), poseStack);
        poseStack.m_85837_(-0.5, 0, -0.5);
        postRender(poseStack, animatable, baked, bufferSource, null, false, partialTick, packedLight, packedOverlay,
                1f, 1f, 1f, 1f);
        poseStack.m_85849_();
    }

    public void postRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                           VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                           int packedOverlay, float red, float green, float blue, float alpha) {
    }

    /** NORTH is unrotated; the others turn about the vertical axis. */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        float degrees = switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> -90f;
            default -> 0f;
        };
        if (degrees != 0f) poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(degrees)));
    }

    /** The first Direction value in the block state (e.g. its facing property), NORTH if none. */
    protected Direction getFacing(T animatable) {
        BlockState state = animatable.m_58900_();
        if (state != null) {
            for (Comparable<?> value : state.getValues().values()) {
                if (value instanceof Direction d) return d;
            }
        }
        return Direction.NORTH;
    }
}
