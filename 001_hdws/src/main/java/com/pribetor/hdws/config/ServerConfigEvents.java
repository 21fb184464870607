/*
 * Ties the hdws config lifecycle to Forge server events. Before start it initialises HdwsConfig,
 * writes missing stack-size files and loads their rules. Once the server has started it discovers
 * config files and starts the file watcher, which is then polled at the end of every server tick.
 * Logins get both config syncs followed by normalisation of the player, and stopping clears the
 * watcher, the rules and the HdwsConfig state.
 */
package com.pribetor.hdws.config;

import com.pribetor.hdws.network.SyncServerConfigsPacket;
import com.pribetor.hdws.network.SyncStackSizesPacket;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hdws", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerConfigEvents {
    private ServerConfigEvents() {
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        HdwsConfig.start(server);
        // Clearing before reading means no rules from an earlier server in the same process
        // survive.
        StackSizeManager.clear();
        // Files are created before reloadFromFiles, so the first read finds defaults rather than
        // absent files.
        StackSizeConfigFiles.ensureCreated(server);
        Path folder = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig");
        StackSizeManager.reloadFromFiles(
                folder.resolve(StackSizeConfigFiles.VANILLA_FILE),
                folder.resolve(StackSizeConfigFiles.MODDED_FILE)
        );
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        HdwsConfig.discover();
        ServerConfigFileWatcher.start(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in START and END phases; filtering to END runs this work once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        ServerConfigFileWatcher.tick(event.getServer());

        // Layout normalisation runs for every player in the server's list on every tick, not only
        // after a config change.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            StackSizeNormalizer.normalizeLayout(player);
        }
    }

    /**
     * HIGHEST priority sends the syncs before login handlers of lower priority run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SyncServerConfigsPacket.sendTo(player);
            SyncStackSizesPacket.sendTo(player);
            // Normalisation comes only after both sync packets have been sent.
            StackSizeNormalizer.normalizePlayer(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Reverse of start-up: watcher first, then stack rules, then HdwsConfig state.
        ServerConfigFileWatcher.stop();
        StackSizeManager.clear();
        HdwsConfig.reset();
    }
}
