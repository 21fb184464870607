/*
 * Registers LootBagRenderer on the client mod event bus as the renderer for the loot bag entity
 * type, and registers LootBagRenderer.MODEL_RL as an extra model to load. The renderer later
 * fetches that model by the same location, so the two registrations must stay in step.
 */
package com.pribetor.hdws.client.gear.lootbag;

import com.pribetor.hdws.gear.entity.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LootBagClientSetup {

    private LootBagClientSetup() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.LOOT_BAG.get(), LootBagRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterAdditional(ModelEvent.RegisterAdditional event) {
        event.register(LootBagRenderer.MODEL_RL);
    }
}
