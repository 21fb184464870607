// Stand-in for Minecraft's VoxelShape: a block shape kept as a list of boxes (block-local or world coordinates).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public boolean m_83281_() { return boxes.isEmpty(); }

    public List<AABB> m_83299_() { return boxes; }

    /** The box enclosing every part; an empty shape has none. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            x0 = Math.min(x0, b.f_82288_); y0 = Math.min(y0, b.f_82289_); z0 = Math.min(z0, b.f_82290_);
            x1 = Math.max(x1, b.f_82291_); y1 = Math.max(y1, b.f_82292_); z1 = Math.max(z1, b.f_82293_);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB b : boxes) moved.add(b.move(x, y, z));
        return new VoxelShape(moved);
    }

    public void m_83286_(Shapes.DoubleLineConsumer action) {
        // Each stored box is passed on as it was given, overlaps included; the game's shapes sit
        // on a voxel grid, so it reports a union as merged boxes that do not overlap.
        for (AABB b : boxes) action.consume(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
