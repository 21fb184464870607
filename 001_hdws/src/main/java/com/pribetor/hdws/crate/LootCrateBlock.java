/*
 * Places and maintains a horizontally facing crate block whose behaviour comes from its CrateType.
 * FACING is stored in the block state, and the outline and collision shapes come from the type,
 * which holds them facing north, turned by rotateShape. Each crate owns a LootCrateBlockEntity,
 * ticked through serverTick only when level.f_46443_ is false. For types that need a filler, the
 * block keeps a CrateFillerBlock above it through placement and neighbour updates, and removes it
 * along with the crate's contents when the crate is replaced by another block.
 */
package com.pribetor.hdws.crate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Horizontal safe crate with yaw-only facing; places a filler block above taller crates. */
public class LootCrateBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    private final CrateType type;

    public LootCrateBlock(BlockBehaviour.Properties props, CrateType type) {
        super(props);
        this.type = type;
    }

    public CrateType crateType() { return type; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // FACING has to be added to the state definition here before any state can carry it or the
        // rotate and mirror methods can read it.
        b.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LootCrateBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is handed out while level.f_46443_ is set, so serverTick runs only in levels
        // where it is false.
        if (level.f_46443_) return null;
        // The type check keeps the cast to LootCrateBlockEntity from failing if some other
        // block-entity type is asked for.
        return type == ModCrateBlockEntities.LOOT_CRATE.get()
                ? (lvl, pos, st, be) -> LootCrateBlockEntity.serverTick((LootCrateBlockEntity) be) : null;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return rotateShape(type.outlineShape(), state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return rotateShape(type.collisionShape(), state.m_61143_(FACING));
    }

    /** No default right-click interaction. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Suppresses the default sprint particles. */
    @Override
    public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) {
        return true;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        ensureFiller(level, pos);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean isMoving) {
        // Re-place the filler if the space above became empty.
        ensureFiller(level, pos);
    }

    private void ensureFiller(Level level, BlockPos pos) {
        // Returns early for types without a filler and while level.f_46443_ is set, so the filler
        // is only written where that flag is false.
        if (level.f_46443_ || !type.needsFiller()) return;
        BlockPos above = pos.m_7494_();
        // The filler goes in only when the state above passes this check, so whatever already
        // stands there is not overwritten.
        if (level.m_8055_(above).m_60795_()) {
            level.m_7731_(above, ModCrateBlocks.CRATE_FILLER.get().m_49966_(), 3);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Cleanup runs only when the block itself changes, not when another state of this same
        // block replaces the old one, e.g. a FACING change from rotation.
        if (!state.m_60713_(newState.m_60734_())) {
            // The block above is checked to be a CrateFillerBlock first, so a block of another
            // kind sitting above the crate is left in place.
            if (type.needsFiller() && level.m_8055_(pos.m_7494_()).m_60734_() instanceof CrateFillerBlock) {
                level.m_7471_(pos.m_7494_(), false);
            }
            // Contents are dropped before the super call, while the block entity can still be read
            // at pos.
            if (level.m_7702_(pos) instanceof LootCrateBlockEntity crate) {
                crate.dropEverything(level, pos);
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    /** Rotate a NORTH-facing voxel shape in quarter turns around the block's Y axis for the given facing. */
    public static VoxelShape rotateShape(VoxelShape shape, Direction facing) {
        if (facing == Direction.NORTH) return shape;
        int turns = switch (facing) {
            case EAST -> 3; case SOUTH -> 2; case WEST -> 1; default -> 0;
        };
        // One-element arrays let the lambda below replace the running shape on each turn.
        VoxelShape[] result = {shape};
        for (int i = 0; i < turns; i++) {
            VoxelShape[] rotated = {Shapes.m_83040_()};
            // Each quarter turn maps box corners (x, z) to (z, 1 - x) in block units and unions
            // the results; e.g. the PICK_SAFE outline x 0 to 16, z 1 to 15.7 becomes x 1 to 15.7,
            // z 0 to 16 after the single turn used for WEST.
            result[0].m_83286_((minX, minY, minZ, maxX, maxY, maxZ) ->
                    rotated[0] = Shapes.m_83110_(rotated[0],
                            Block.m_49796_(minZ * 16, minY * 16, (1 - maxX) * 16, maxZ * 16, maxY * 16, (1 - minX) * 16)));
            result[0] = rotated[0];
        }
        return result[0];
    }
}
