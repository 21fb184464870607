// Stand-in for Minecraft's MapColor: a block's colour on maps (RGB in f_283871_).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor f_283772_ = new MapColor(0x8F7748);
    public static final MapColor f_283906_ = new MapColor(0xA7A7A7);

    public final int f_283871_;

    public MapColor(int color) {
        this.f_283871_ = color;
    }
}
