// Stand-in for GeckoLib's GeoModel: names an animatable's model/texture/animation files (no model is loaded, so it has no bones).
package software.bernie.geckolib.model;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
    private BakedGeoModel currentModel = BakedGeoModel.empty();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** A bone of the current model (always the empty model here). */
    public Optional<GeoBone> getBone(String name) {
        return currentModel.getBone(name);
    }
}
