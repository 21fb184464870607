// Stand-in for Minecraft's Rotation: quarter turns about the Y axis applied to directions.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE(0);

    private static final Direction[] CLOCKWISE = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    private final int turns;

    Rotation(int turns) { this.turns = turns; }

    public Direction m_55954_(Direction direction) {
        for (int i = 0; i < 4; i++) {
            if (CLOCKWISE[i] == direction) return CLOCKWISE[(i + turns) % 4];
        }
        return direction;
    }
}
