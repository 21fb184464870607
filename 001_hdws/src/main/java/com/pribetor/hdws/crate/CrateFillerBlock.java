package com.pribetor.hdws.crate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Невидимый блок-заполнитель над лутовым ящиком. Одна из его форм берётся от ящика снизу
 * ({@link LootCrateBlock}) с учётом его поворота {@code FACING}.
 */
public class CrateFillerBlock extends Block {

    public CrateFillerBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Не рисуется. */
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();
    }
    /** Форма заполнителя ящика снизу, повёрнутая по его {@code FACING}; без ящика — полный блок. */
    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Only the block directly below is looked at, so the filler follows whichever crate sits
        // there now.
        BlockState below = level.m_8055_(pos.m_7495_());
        // Checking for the property before reading it guards against a crate state without FACING.
        // Such a state falls back to the default shape.
        if (below.m_60734_() instanceof LootCrateBlock cb && below.m_61138_(LootCrateBlock.FACING)) {
            // The crate type's filler shape is rotated to the crate's facing, so it lines up with
            // the crate below.
            return LootCrateBlock.rotateShape(cb.crateType().fillerShape(), below.m_61143_(LootCrateBlock.FACING));
        }
        return Shapes.m_83040_();
    }

    /** Частицы бега не спавнятся. */
    @Override public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) { return true; }
    @Override public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();
    }
    @Override public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }
}
