/*
 * Tracks which players hold an access session, as a concurrent set of UUIDs taken from m_20148_().
 * open() starts a session only when the player passes the m_20310_(PERMISSION_LEVEL) check and
 * nothing blocks it, then sends a packet with true. allowed() needs both that check and a live
 * session. A session ends through close(), on logout or on server stop. It also ends at the end of
 * any server tick in which the player no longer passes the check, and that case also sends a
 * packet with false.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.network.VanillaMenuAccessPacket;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hdws")
public final class VanillaMenuAccess {
    public static final int PERMISSION_LEVEL = 2;

    /**
     * A UUID stays here until close(), logout, a failed check in tick() or server stop removes it.
     */
    private static final Set<UUID> sessions = ConcurrentHashMap.newKeySet();

    private VanillaMenuAccess() {}

    public static boolean allowed(ServerPlayer player) {
        return player.m_20310_(PERMISSION_LEVEL) && sessions.contains(player.m_20148_());
    }

    /**
     * A null menu gives false. Any other menu matches when its class or any superclass has the
     * CuriosContainer name, so subclasses count too.
     */
    public static boolean isPlayerMenu(AbstractContainerMenu menu) {
        if (menu instanceof InventoryMenu) {
            return true;
        }
        if (menu == null) {
            return false;
        }
        // Matched by name so Curios stays an optional dependency
        for (Class<?> type = menu.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("top.theillusivec4.curios.common.inventory.container.CuriosContainer")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without starting a session in three cases: the check fails, f_36096_ is not
     * the same object as f_36095_ or f_36095_.m_142621_() fails m_41619_(), or the gear capability
     * reports a pending quick use or an active refit inspect. A player with no gear capability is
     * not blocked.
     */
    public static boolean open(ServerPlayer player) {
        if (!player.m_20310_(PERMISSION_LEVEL)) {
            return false;
        }
        if (player.f_36096_ != player.f_36095_ || !player.f_36095_.m_142621_().m_41619_()) {
            return false;
        }
        GearInventoryData gear = player.getCapability(GearCapability.GEAR).orElse(null);
        if (gear != null && (gear.pendingQuickUseActive || gear.refitInspectActive)) {
            return false;
        }
        // The UUID is added before m_150429_() runs and before the packet is sent, so allowed()
        // already returns true during both.
        sessions.add(player.m_20148_());
        player.f_36095_.m_150429_();
        VanillaMenuAccessPacket.send(player, true);
        return true;
    }

    public static void close(ServerPlayer player) {
        sessions.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (sessions.contains(player.m_20148_()) && !player.m_20310_(PERMISSION_LEVEL)) {
                close(player);
                VanillaMenuAccessPacket.send(player, false);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        sessions.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        sessions.clear();
    }
}
