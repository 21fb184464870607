// Stand-in for Minecraft's SoundType: a block's sound set (a name only: nothing plays or reads it).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56743_ = new SoundType();
}
