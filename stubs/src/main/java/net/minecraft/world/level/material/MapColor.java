// Stand-in for Minecraft's MapColor: a block's colour on maps (RGB in f_283871_).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor f_283772_ = new MapColor(12, 0x8F7748);
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);

    public final int f_283805_;
    public final int f_283871_;

    public MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }
}
