// Stand-in for GeckoLib's AnimationController: runs its handler and keeps the animation it set (nothing is played).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private RawAnimation currentRawAnimation;
    private PlayState lastPlayState = PlayState.STOP;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public T getAnimatable() {
        return animatable;
    }

    public String getName() {
        return name;
    }

    public int getTransitionLength() {
        return transitionLength;
    }

    public void setAnimation(RawAnimation animation) {
        this.currentRawAnimation = animation;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    /** Name of the current animation's first stage, or null when none is set. */
    public String getCurrentAnimationName() {
        return currentRawAnimation == null || currentRawAnimation.getAnimationStages().isEmpty()
                ? null : currentRawAnimation.getAnimationStages().get(0).animationName();
    }

    public PlayState getLastPlayState() {
        return lastPlayState;
    }

    /** Runs the handler once; STOP clears the current animation. */
    public PlayState process(AnimationState<T> state) {
        lastPlayState = stateHandler.handle(state.withController(this));
        if (lastPlayState == PlayState.STOP) currentRawAnimation = null;
        return lastPlayState;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
