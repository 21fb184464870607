package com.pribetor.hdws.zone;

import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SyncZoneStatePacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Keeps each client's HUD zone awareness in sync. Event-driven: a player is only
 * sent an update when their containing-zone state actually changes (entered,
 * left, moved to another zone, or the zone was resized). Checks every
 * SYNC_INTERVAL_TICKS, not every tick.
 */
@Mod.EventBusSubscriber(modid = "hdws")
public final class ZoneServerTicker {
    private ZoneServerTicker() {}

    private record ZoneKey(BlockPos pos, List<Double> radii) {}

    private static final Map<UUID, ZoneKey> LAST = new HashMap<>();
    private static int counter = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the counter advances once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // With an interval of 10, the player scan runs on every tenth tick.
        if ((++counter % ZoneStorageConfig.SYNC_INTERVAL_TICKS) != 0) return;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
            // The radii are part of the key, so resizing the current zone also triggers a resend.
            ZoneKey key = (zone == null) ? null
                    : new ZoneKey(zone.m_58899_(), Arrays.stream(zone.radii()).boxed().toList());
            // Null-safe: the key is null while the player is outside every zone.
            if (Objects.equals(LAST.get(player.m_20148_()), key)) continue;
            // A player who has never been inside a zone matches the absent entry with a null key,
            // so they receive nothing until they first enter one.
            LAST.put(player.m_20148_(), key);
            // Leaving a zone sends false with the origin position and zero radii.
            SyncZoneStatePacket msg = (zone == null)
                    ? new SyncZoneStatePacket(false, BlockPos.f_121853_, new double[ZoneStorageConfig.R_COUNT])
                    : new SyncZoneStatePacket(true, zone.m_58899_(), zone.radii());
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry makes the next login start from no known state.
        LAST.remove(event.getEntity().m_20148_());
    }
}
