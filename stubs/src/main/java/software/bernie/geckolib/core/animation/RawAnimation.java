// Stand-in for GeckoLib's RawAnimation: an ordered list of named animation stages with their loop kind.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        stages.add(new Stage(animationName, LoopType.HOLD_ON_LAST_FRAME));
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation other && stages.equals(other.stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }

    /**
     * Only hold-on-last-frame stages exist here; GeckoLib also offers looping and play-once
     * stages.
     */
    public enum LoopType {
        HOLD_ON_LAST_FRAME
    }

    public record Stage(String animationName, LoopType loopType) {}
}
