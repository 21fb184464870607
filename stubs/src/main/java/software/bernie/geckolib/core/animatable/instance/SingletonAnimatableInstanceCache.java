// Stand-in for GeckoLib's SingletonAnimatableInstanceCache: one manager for a single animatable (e.g. a block entity).
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class SingletonAnimatableInstanceCache extends AnimatableInstanceCache {
    public SingletonAnimatableInstanceCache(GeoAnimatable animatable) {
        super(animatable);
    }
}
