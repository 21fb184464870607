/*
 * Sets up the mod when Forge constructs it. The constructor attaches each deferred register to the
 * mod event bus, sets up networking, registers the health-regen config file and then runs the
 * config bootstrap. Two client-only subscribers follow. The one on the mod bus replaces the
 * renderer for dropped-item entities, and the one on the Forge bus clears per-server client state
 * when the player logs out.
 */
package com.pribetor.hdws;

import com.pribetor.hdws.client.gear.QuickAccessData;
import com.pribetor.hdws.client.render.FlatItemRenderer;
import com.pribetor.hdws.config.HdwsConfig;
import com.pribetor.hdws.config.HealthRegenConfig;
import com.pribetor.hdws.crate.ModCrateBlockEntities;
import com.pribetor.hdws.crate.ModCrateBlocks;
import com.pribetor.hdws.gear.entity.ModEntities;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.sound.ModSounds;
import com.pribetor.hdws.storage.ModStorageItems;
import com.pribetor.hdws.zone.ModBlockEntities;
import com.pribetor.hdws.zone.ModBlocks;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The mod's entry point: registers what no subscriber registers by itself. */
@Mod(HdwsMod.MODID)
public class HdwsMod {
    public static final String MODID = "hdws";

    public HdwsMod() {
        // Deferred registers only fill their registries once attached to this bus; a register left
        // out here would leave its entries unregistered.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModSounds.SOUNDS.register(modBus);
        ModCrateBlocks.BLOCKS.register(modBus);
        ModCrateBlocks.ITEMS.register(modBus);
        ModCrateBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModStorageItems.ITEMS.register(modBus);
        ModNetwork.register();
        // Read on both sides. Not "hdws-common.toml": HdwsConfig.bootstrap deletes that legacy file.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, HealthRegenConfig.SPEC, "hdws-health-regen.toml");
        HdwsConfig.bootstrap();
    }

    /**
     * MOD bus and CLIENT dist: renderer registration is posted on the mod bus, and this class is
     * not loaded on a dedicated server.
     */
    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModEvents {
        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // Every EntityType.ITEM entity is drawn by FlatItemRenderer instead of the vanilla
            // renderer.
            event.registerEntityRenderer(EntityType.ITEM, FlatItemRenderer::new);
        }
    }

    /**
     * No bus is given, so this subscribes on the Forge event bus, where the client logging-out
     * event is posted.
     */
    @Mod.EventBusSubscriber(modid = MODID, value = Dist.CLIENT)
    public static class ClientForgeEvents {
        /** Drops the configs a remote server sent (a local server's own stay) and the quick-access bindings. */
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            HdwsConfig.clearRemote();
            QuickAccessData.clearCache();
        }
    }
}
