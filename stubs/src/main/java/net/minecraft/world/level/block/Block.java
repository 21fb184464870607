// Stand-in for Minecraft's Block: a block type with its state definition, default state and shape helpers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Block extends BlockBehaviour {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        m_7926_(builder);
        this.f_49792_ = builder.create();
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : f_49792_.getProperties()) values.put(p, p.getPossibleValues().iterator().next());
        this.defaultState = stateFor(values);
    }

    /** Adds this block's properties; subclasses list theirs here. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { }

    public final BlockState m_49966_() { return defaultState; }

    /** The shared state instance for these property values. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        // The game builds every state combination when the block is made; here a state exists only
        // after its first request, and any value map is accepted.
        return states.computeIfAbsent(new LinkedHashMap<>(values), v -> new BlockState(this, v));
    }

    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    public boolean isAir() { return false; }

    /** Forge hook: true means the block spawned its own sprint particles. */
    public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) { return false; }

    @Override public String toString() {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (key != null ? key : getClass().getSimpleName()) + "}";
    }

    /** A box in sixteenths of a block. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }
}
