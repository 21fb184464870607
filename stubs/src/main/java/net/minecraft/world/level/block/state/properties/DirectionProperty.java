// Stand-in for Minecraft's DirectionProperty: a block-state property holding one of a set of directions.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

import java.util.Collection;
import java.util.List;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class);
        this.values = List.copyOf(values);
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }

    @Override public Collection<Direction> getPossibleValues() { return values; }
}
