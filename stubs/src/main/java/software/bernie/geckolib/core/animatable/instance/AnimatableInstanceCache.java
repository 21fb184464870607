// Stand-in for GeckoLib's AnimatableInstanceCache: the animation cache an animatable keeps (holds nothing here).
package software.bernie.geckolib.core.animatable.instance;

public abstract class AnimatableInstanceCache {
}
