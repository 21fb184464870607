package com.pribetor.hdws.zone;

import com.pribetor.hdws.gear.network.OpenZoneStoragePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.storage.PersonalStorageManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** Server-side zone operations: shared targeting gate, permission-checked setters. */
public final class ZoneServerLogic {
    private ZoneServerLogic() {}

    /** True if the player is missing or farther than MAX_OPEN_DISTANCE from the block's center. */
    private static boolean far(ServerPlayer player, BlockPos pos) {
        // Compares squared distances to avoid a square root: the 6-block limit becomes 36. A null
        // player counts as far, so the setters return before dereferencing it.
        return player == null
                || player.m_20238_(Vec3.m_82512_(pos)) > ZoneStorageConfig.MAX_OPEN_DISTANCE * ZoneStorageConfig.MAX_OPEN_DISTANCE;
    }

    /**
     * Gate for using the block: the zone must be within range. Creative players get
     * the management screen; everyone else opens their storage only while their box
     * intersects the zone box.
     */
    public static void onBlockUse(ServerPlayer player, BlockPos pos) {
        if (player == null) return;
        if (!(player.m_9236_().m_7702_(pos) instanceof ZoneStorageBlockEntity zone)) return;
        // Distance is checked before the creative branch, so the range also applies to opening the
        // management screen.
        if (far(player, pos)) return;

        if (player.m_7500_()) {
            sendOpen(player, zone);
            return;
        }
        // Non-creative players must stand inside the zone box, not just near the block.
        if (!zone.getZoneAABB().m_82381_(player.m_20191_())) return;
        PersonalStorageManager.open(player, zone);
    }

    /**
     * Opens the zone's storage when the player is within range of the block and
     * inside the zone box.
     */
    public static void tryOpen(ServerPlayer player, BlockPos pos) {
        if (player == null) return;
        if (!(player.m_9236_().m_7702_(pos) instanceof ZoneStorageBlockEntity zone)) return;
        if (far(player, pos)) return;
        if (!zone.getZoneAABB().m_82381_(player.m_20191_())) return;
        PersonalStorageManager.open(player, zone);
    }

    /** Permission-checked radius update with immediate resync. */
    public static void setRadii(ServerPlayer player, BlockPos pos, double rx, double ry, double rz) {
        if (far(player, pos)) return;
        // Only creative players may edit. Requests from anyone else are dropped without a reply.
        if (!player.m_7500_()) return;
        if (!(player.m_9236_().m_7702_(pos) instanceof ZoneStorageBlockEntity zone)) return;
        zone.setRadii(rx, ry, rz);
        // Resends the payload and a fresh minimap so the editor sees the clamped values.
        sendOpen(player, zone);
    }

    /** Permission-checked storage-type change (shared/small), with immediate resync. */
    public static void setStorageConfig(ServerPlayer player, BlockPos pos, int mode, int tabs, int rows) {
        if (far(player, pos)) return;
        if (!player.m_7500_()) return;
        if (!(player.m_9236_().m_7702_(pos) instanceof ZoneStorageBlockEntity zone)) return;
        zone.setStorageConfig(mode, tabs, rows);
        sendOpen(player, zone);
    }

    /** Pushes the management payload + a freshly built minimap to one player. */
    private static void sendOpen(ServerPlayer player, ZoneStorageBlockEntity zone) {
        // canEdit uses the same creative check that gates the setters.
        boolean canEdit = player.m_7500_();
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenZoneStoragePacket(zone.m_58899_(), zone.getRadiusX(), zone.getRadiusY(), zone.getRadiusZ(), canEdit,
                        zone.getStorageMode(), zone.getSmallTabs(), zone.getSmallRows()));
        // The minimap is rebuilt on every send, scanning every column of the grid.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                ZoneMapBuilder.build(player.m_284548_(), zone.m_58899_(), zone));
    }
}
