// Stand-in for GeckoLib's BakedGeoModel: the bone tree of a model (no geometry).
package software.bernie.geckolib.cache.object;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Finds bones breadth-first, unlike GeckoLib's depth-first search, so duplicate names may resolve
 * differently.
 */
public class BakedGeoModel {
    private final List<GeoBone> topLevelBones;

    public BakedGeoModel(List<GeoBone> topLevelBones) {
        this.topLevelBones = List.copyOf(topLevelBones);
    }

    public static BakedGeoModel empty() {
        return new BakedGeoModel(Collections.emptyList());
    }

    public Optional<GeoBone> getBone(String name) {
        Deque<GeoBone> todo = new ArrayDeque<>(topLevelBones);
        while (!todo.isEmpty()) {
            GeoBone bone = todo.poll();
            if (bone.getName().equals(name)) return Optional.of(bone);
            todo.addAll(bone.getChildBones());
        }
        return Optional.empty();
    }
}
