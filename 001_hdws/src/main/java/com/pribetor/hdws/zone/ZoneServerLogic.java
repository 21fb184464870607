/*
 * Handles server-side requests for a zone storage block: using the block, opening personal
 * storage, and changing the zone's face radii or storage grid. Each entry point resolves the block
 * entity at the given position and rejects players beyond the allowed distance from the block
 * centre. Changes also require creative mode or permission level 2, and each one ends with
 * sendOpen, which sends the editor packet and a freshly built zone map. Grid changes must pass
 * PersonalStorageResizeGuard before they are applied, and then the storage of online players
 * inside this zone is resized.
 */
package com.pribetor.hdws.zone;

import com.pribetor.hdws.gear.network.OpenZoneStoragePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageManager;
import com.pribetor.hdws.storage.PersonalStorageResizeGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** Логика зоны на сервере: конфиг, открытие личного склада. */
public final class ZoneServerLogic {

    private ZoneServerLogic() {}

    /**
     * Compares squared distances, so no square root is needed. With MAX_OPEN_DISTANCE 6 the limit
     * is 36, so a player 7 blocks from the block centre (49) is rejected. A null player counts as
     * far.
     */
    private static boolean far(ServerPlayer player, BlockPos pos) {
        double maxDistSq = ZoneStorageConfig.MAX_OPEN_DISTANCE * ZoneStorageConfig.MAX_OPEN_DISTANCE;
        return player == null || player.m_20238_(Vec3.m_82512_(pos)) > maxDistSq;
    }

    public static void onBlockUse(ServerPlayer player, BlockPos pos) {
        if (player == null) return;
        BlockEntity be = player.m_9236_().m_7702_(pos);
        if (!(be instanceof ZoneStorageBlockEntity zone)) return;
        if (far(player, pos)) return;

        // Players allowed to configure get the editor screen here even when they stand inside the
        // zone; tryOpen opens the storage for them as well.
        if (canConfigure(player)) {
            sendOpen(player, zone);
            return;
        }
        // Other players open their storage only when their bounding box overlaps the zone box;
        // otherwise the click does nothing.
        if (zone.getZoneAABB().m_82381_(player.m_20191_())) {
            PersonalStorageManager.open(player, zone);
        }
    }

    public static void tryOpen(ServerPlayer player, BlockPos pos) {
        if (player == null) return;
        BlockEntity be = player.m_9236_().m_7702_(pos);
        if (!(be instanceof ZoneStorageBlockEntity zone)) return;
        if (far(player, pos)) return;
        if (!zone.getZoneAABB().m_82381_(player.m_20191_())) return;
        PersonalStorageManager.open(player, zone);
    }

    /**
     * The block entity clamps the radii itself. The editor is sent again so the client sees the
     * clamped values.
     */
    public static void setRadii(ServerPlayer player, BlockPos pos, double[] radii) {
        if (far(player, pos) || !canConfigure(player)) return;
        BlockEntity be = player.m_9236_().m_7702_(pos);
        if (be instanceof ZoneStorageBlockEntity zone) {
            zone.setRadii(radii);
            sendOpen(player, zone);
        }
    }

    /** Изменение размера/модуля хранилища (только в творческом режиме или с правами уровня 2). */
    public static void setStorageConfig(ServerPlayer player, BlockPos pos, int mode,
                                        int tabs, int rows, int cols) {
        if (far(player, pos) || !canConfigure(player)) return;
        BlockEntity be = player.m_9236_().m_7702_(pos);
        if (!(be instanceof ZoneStorageBlockEntity zone)) return;

        // Валидация значений (защита от злоумышленных пакетов).
        mode = Math.max(1, Math.min(2, mode));
        tabs = Math.max(1, Math.min(ZoneStorageConfig.SMALL_TABS_MAX, tabs));
        rows = Math.max(1, Math.min(mode == 1
                ? ZoneStorageConfig.BIG_ROWS_MAX
                : ZoneStorageConfig.SMALL_ROWS_MAX, rows));
        cols = Math.max(1, Math.min(ZoneStorageConfig.SMALL_COLS_MAX, cols));

        // Размер меняем, только если предметы всех владельцев помещаются в новую сетку.
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        // The key is built for the requested mode, not the current one, so the fit check and the
        // resize below both target the storage that will be active after the change.
        String key = zone.storageKey(mode);
        // If the check fails, nothing is stored; the player gets a chat message and the unchanged
        // settings are sent again.
        if (!PersonalStorageResizeGuard.fitsAllOwners(server, key, cols, rows, tabs)) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                    "Размер не изменён: предметы не помещаются в новую сетку или "
                            + "проверка сохранений не завершена."));
            sendOpen(player, zone);
            return;
        }

        zone.setStorageConfig(mode, tabs, rows, cols);
        // Only online players currently inside this zone are resized, and each is resynced only
        // when ensureStorage returns true.
        for (ServerPlayer owner : server.m_6846_().m_11314_()) {
            if (ZoneRegistry.findContaining(owner) != zone) continue;
            PersonalStorageData d = PersonalStorageManager.get(owner);
            if (d != null && d.ensureStorage(key, cols, rows, tabs)) {
                PersonalStorageManager.syncExisting(owner, key);
            }
        }
        sendOpen(player, zone);
    }

    /**
     * Sends the radii, the edit permission, the active mode and the settings of both modes,
     * followed by the zone map built around the block.
     */
    private static void sendOpen(ServerPlayer player, ZoneStorageBlockEntity zone) {
        boolean canEdit = canConfigure(player);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenZoneStoragePacket(
                        zone.m_58899_(),
                        zone.radii(),
                        canEdit,
                        zone.getStorageMode(),
                        zone.getSmallTabs(),
                        zone.getSmallRows(),
                        zone.getSmallCols(),
                        zone.getBigTabs(),
                        zone.getBigRows(),
                        zone.getBigCols()));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                ZoneMapBuilder.build(player.m_284548_(), zone.m_58899_(), zone));
    }

    /**
     * Gates the editor, radius changes and grid changes.
     */
    private static boolean canConfigure(ServerPlayer player) {
        return player.m_7500_() || player.m_20310_(2);
    }
}
