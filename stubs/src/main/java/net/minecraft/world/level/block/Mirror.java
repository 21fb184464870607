// Stand-in for Minecraft's Mirror: flips horizontal directions across an axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction m_54848_(Direction direction) {
        if (this == LEFT_RIGHT) {
            if (direction == Direction.NORTH) return Direction.SOUTH;
            if (direction == Direction.SOUTH) return Direction.NORTH;
        } else if (this == FRONT_BACK) {
            if (direction == Direction.EAST) return Direction.WEST;
            if (direction == Direction.WEST) return Direction.EAST;
        }
        return direction;
    }
}
