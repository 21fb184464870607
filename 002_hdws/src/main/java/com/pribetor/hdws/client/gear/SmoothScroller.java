/*
 * Keeps a scroll position in rows that eases toward a target each tick, with both values held in
 * the range 0 to max. Wheel input moves only the target, while drag sets both at once so dragging
 * has no lag. Callers must call tick regularly for the animated value to move.
 */
package com.pribetor.hdws.client.gear;

import net.minecraft.util.Mth;

public final class SmoothScroller {

    private float target = 0f;
    private float anim = 0f;
    private float max = 0f;

    public float speed = 0.35f;

    /**
     * Negative input becomes 0, and both values are clamped again so a smaller max pulls them back
     * into range.
     */
    public void setMax(float max) {
        this.max = Math.max(0f, max);
        target = clamp(target);
        anim = clamp(anim);
    }

    public void wheel(double delta, float stepRows) {
        if (delta != 0) {
            // Only the sign of delta is used, and positive delta lowers the target: target 3, step
            // 1, delta 1.5 gives 2.
            target = clamp(target - (float) Math.signum(delta) * stepRows);
        }
    }

    public void drag(float rows) {
        target = anim = clamp(rows);
    }

    public void reset() { anim = 0f; target = 0f; }

    public float tick() {
        if (anim != target) {
            // Moves a speed fraction of the remaining gap: from 0 toward 10 at 0.35 this gives
            // 3.5, then 5.775.
            anim += (target - anim) * speed;
            if (Math.abs(target - anim) < 0.003f) anim = target;
        }
        anim = clamp(anim);
        return anim;
    }

    public float value() { return anim; }

    public float target() { return target; }

    public float max() { return max; }

    public int pixelOffset(int rowHeight) { return Math.round(anim * rowHeight); }

    public int rowFloor() { return Mth.m_14143_(anim); }

    private float clamp(float v) { return Math.max(0f, Math.min(max, v)); }
}
