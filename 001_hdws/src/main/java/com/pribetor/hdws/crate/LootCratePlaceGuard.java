/*
 * Vetoes a block placement when the placed block's shape overlaps a loot crate at the position
 * below or at either of the two positions beside it along X, and tells a placing player why
 * through a translated message. Placing a crate itself is exempt, so crates can stand next to each
 * other.
 */
package com.pribetor.hdws.crate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cancels block placement when the placed block's shape overlaps a loot crate
 * below it or beside it on the X axis.
 */
@Mod.EventBusSubscriber(modid = "hdws")
public final class LootCratePlaceGuard {

    private LootCratePlaceGuard() {}

    @SubscribeEvent
    public static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        BlockPos pos = event.getPos();
        BlockState placed = event.getPlacedBlock();
        if (placed.m_60734_() instanceof LootCrateBlock) return;
        for (BlockPos n : new BlockPos[]{pos.m_7495_(), pos.m_122024_(), pos.m_122029_()}) {
            if (!(level.m_8055_(n).m_60734_() instanceof LootCrateBlock)) continue;
            // Both shapes are shifted to world coordinates by their own block positions so boxes
            // from different cells can be compared directly; e.g. a crate box reaching 1.57 above
            // its y of 64 ends at 65.57 and so meets a box from 65 to 66 placed above it.
            VoxelShape crate = level.m_8055_(n).m_60808_(level, n).m_83216_(n.m_123341_(), n.m_123342_(), n.m_123343_());
            VoxelShape next = placed.m_60808_(level, pos).m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            for (AABB a : crate.m_83299_()) {
                for (AABB b : next.m_83299_()) {
                    // The first overlapping pair cancels the event and ends the scan; placers that
                    // are not players are stopped without a message.
                    if (a.m_82381_(b)) {
                        event.setCanceled(true);
                        if (event.getEntity() instanceof Player player) {
                            player.m_5661_(Component.m_237115_("msg.hdws.crate_blocked"), true);
                        }
                        return;
                    }
                }
            }
        }
    }
}
