package com.pribetor.hdws.zone;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Block that anchors a storage zone; its block entity holds the zone's extents and
 * storage settings. Placement is refused when it would come too close to an
 * existing zone.
 */
public class ZoneStorageBlock extends Block implements EntityBlock {
    public ZoneStorageBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ZoneStorageBlockEntity(pos, state);
    }

    /**
     * Right-clicking the block opens the management screen for creative players, or
     * the zone storage for others (see {@link ZoneServerLogic#onBlockUse}).
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                  InteractionHand hand, BlockHitResult hit) {
        // Spectators can't use the block.
        if (player.m_5833_()) return InteractionResult.PASS;
        // Only the server runs the zone logic. The client just returns the interaction result.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            ZoneServerLogic.onBlockUse(sp, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Cancels any zone-block placement that would come within 8 blocks of an
     * existing zone's AABB in this dimension.
     */
    @Mod.EventBusSubscriber(modid = "hdws")
    public static class PlaceGuard {
        @SubscribeEvent
        public static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
            // Only zone blocks are guarded, and all other placements pass.
            if (!(event.getPlacedBlock().m_60734_() instanceof ZoneStorageBlock)) return;
            // Accessors that are not a Level are ignored, and the placement goes ahead.
            if (!(event.getLevel() instanceof Level level)) return;
            BlockPos pos = event.getPos();
            // The new block's one-block box is tested against each other zone's box grown by 8
            // blocks. Passing pos skips any registry entry at the same spot.
            if (ZoneRegistry.overlapsExisting(level, new AABB(pos), pos)) {
                event.setCanceled(true);
                // Cancelling stops the placement for any entity, but only server players get the
                // message.
                if (event.getEntity() instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237115_("msg.hdws.zone_overlap"), true);
                }
            }
        }
    }

}
