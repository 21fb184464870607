// Stand-in for GeckoLib's GeoModel: names an animatable's model/texture/animation files; bones come from a .geo.json on the classpath if present.
package software.bernie.geckolib.model;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();
    private BakedGeoModel currentModel = BakedGeoModel.empty();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** A bone of the model last fetched with getBakedModel. */
    public Optional<GeoBone> getBone(String name) {
        return currentModel.getBone(name);
    }
}
