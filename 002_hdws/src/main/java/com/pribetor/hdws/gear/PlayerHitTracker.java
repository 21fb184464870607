/*
 * Sends a hit-marker packet carrying the victim's id only to the attacker, whenever one server
 * player hurts another. Repeat hits for the same attacker and victim pair are throttled through a
 * static map of last-send times. The sweep method trims that map once it grows large.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.PlayerHitMarkerPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Сервер: когда игрока бьёт другой игрок — шлём атакующему пакет хит-маркера
 * с id жертвы. Троттлим per attacker→victim 250мс.
 */
@Mod.EventBusSubscriber(modid = "hdws")
public class PlayerHitTracker {

    private static final long MIN_INTERVAL_MS = 250L;
    /**
     * The key is the attacker and victim joined by "|", so each direction is throttled separately;
     * the value is the last send time in milliseconds.
     */
    private static final Map<String, Long> THROTTLE = new HashMap<>();

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof ServerPlayer attacker) || attacker == victim) return;

        long now = System.currentTimeMillis();
        String key = attacker.m_20148_() + "|" + victim.m_20148_();
        Long last = THROTTLE.get(key);
        // A dropped hit does not refresh the stored time: hits at 0, 100 and 300 ms send at 0 and
        // 300, since 300 − 0 ≥ 250.
        if (last != null && now - last < MIN_INTERVAL_MS) return;
        THROTTLE.put(key, now);
        sweep(now);

        // Адресно: только атакующему
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> attacker),
                new PlayerHitMarkerPacket(victim.m_19879_()));
    }

    // Чистим записи старше минуты, когда карта разрослась
    private static void sweep(long now) {
        // Below 512 entries nothing is removed; at 512 or more, only entries older than 60 seconds
        // are removed.
        if (THROTTLE.size() < 512) return;
        Iterator<Map.Entry<String, Long>> it = THROTTLE.entrySet().iterator();
        while (it.hasNext()) if (now - it.next().getValue() > 60_000L) it.remove();
    }
}
