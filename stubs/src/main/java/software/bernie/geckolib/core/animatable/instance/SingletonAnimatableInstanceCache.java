// Stand-in for GeckoLib's SingletonAnimatableInstanceCache: the cache of a single animatable (e.g. a block entity).
package software.bernie.geckolib.core.animatable.instance;

public class SingletonAnimatableInstanceCache extends AnimatableInstanceCache {
}
