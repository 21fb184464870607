// Stand-in for Minecraft's StateDefinition: the properties a block's states are made of.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StateDefinition<O, S> {
    private final List<Property<?>> properties;

    private StateDefinition(List<Property<?>> properties) {
        this.properties = Collections.unmodifiableList(properties);
    }

    public List<Property<?>> getProperties() { return properties; }

    public static class Builder<O, S> {
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) {
                // A property that is already present is skipped silently in this stub, while the
                // game throws IllegalArgumentException for a duplicate property name.
                if (!properties.contains(p)) properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create() { return new StateDefinition<>(new ArrayList<>(properties)); }
    }
}
