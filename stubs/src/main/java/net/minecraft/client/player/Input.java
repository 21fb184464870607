// Stand-in for Minecraft's Input: the movement keys and impulses of the local player for one tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    /** What the keyboard input does each tick: reads the movement mappings; sneaking scales movement to 30%. */
    public void readKeys(Options options) {
        f_108568_ = options.f_92085_.m_90857_();
        f_108569_ = options.f_92087_.m_90857_();
        f_108570_ = options.f_92086_.m_90857_();
        f_108571_ = options.f_92088_.m_90857_();
        f_108567_ = (f_108568_ ? 1f : 0f) - (f_108569_ ? 1f : 0f);
        f_108566_ = (f_108570_ ? 1f : 0f) - (f_108571_ ? 1f : 0f);
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
        if (f_108573_) {
            f_108567_ *= 0.3f;
            f_108566_ *= 0.3f;
        }
    }
}
