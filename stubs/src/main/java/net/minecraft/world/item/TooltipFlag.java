// Stand-in for Minecraft's TooltipFlag: whether advanced (F3+H) tooltips are on.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag.Default NORMAL = Default.f_256752_;
    TooltipFlag.Default ADVANCED = Default.f_256730_;

    boolean m_7050_();

    final class Default implements TooltipFlag {
        public static final Default f_256752_ = new Default(false);
        public static final Default f_256730_ = new Default(true);

        /**
         * The game's Default also keeps a creative-mode flag, which is missing here.
         */
        private final boolean advanced;

        private Default(boolean advanced) {
            this.advanced = advanced;
        }

        @Override
        public boolean m_7050_() {
            return advanced;
        }
    }
}
