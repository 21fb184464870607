/*
 * Cancels each item pickup event it receives, with no check of player, item or world, so none goes
 * ahead.
 */
package com.pribetor.hdws.event;

import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Förbjuder ALLA plockningar av föremål. */
@Mod.EventBusSubscriber
public class ItemPickupHandler {
    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        event.setCanceled(true);
    }
}
