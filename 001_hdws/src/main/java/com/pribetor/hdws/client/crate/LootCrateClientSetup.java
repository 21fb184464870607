/*
 * Registers a renderer factory on the mod event bus, on the client only, so that each loot-crate
 * block entity is drawn by its own new LootCrateRenderer.
 */
package com.pribetor.hdws.client.crate;

import com.pribetor.hdws.crate.ModCrateBlockEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Binds the loot-crate block entity to the GeckoLib-backed renderer. */
@Mod.EventBusSubscriber(modid = "hdws", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LootCrateClientSetup {
    private LootCrateClientSetup() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers e) {
        // The lambda ignores the renderer context, so each renderer is built from its model alone.
        e.registerBlockEntityRenderer(ModCrateBlockEntities.LOOT_CRATE.get(),
                context -> new LootCrateRenderer());
    }
}
