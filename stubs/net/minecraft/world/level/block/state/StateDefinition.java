// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.block.state.StateDefinition: the properties a block's states have.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    /** Collects a block's properties. */
    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) properties.add(p);
            return this;
        }

        /** Builds the definition (plain helper). */
        public StateDefinition<O, S> create() {
            return new StateDefinition<>(owner, properties);
        }
    }

    private final O owner;
    private final List<Property<?>> properties;

    private StateDefinition(O owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    /** The properties (plain helper). */
    public List<Property<?>> getProperties() { return properties; }

    /** any: the state with every property at its first value. */
    @SuppressWarnings("unchecked")
    public S m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().get(0));
        return (S) new BlockState((Block) owner, values);
    }
}
