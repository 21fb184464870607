// Stand-in for GeckoLib's RenderUtils: moves a pose into a bone's frame (pivot, rotation, position, scale).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtils {
    private RenderUtils() {}

    /** Applies the parents first, then the bone: translate, rotate and scale about its pivot (model units / 16). */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        if (bone.getParent() != null) prepMatrixForBone(poseStack, bone.getParent());
        poseStack.m_85837_(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        poseStack.m_85837_(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        poseStack.m_252781_(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.m_85837_(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }
}
