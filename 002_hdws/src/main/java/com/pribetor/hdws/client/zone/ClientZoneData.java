package com.pribetor.hdws.client.zone;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client state for the player's storage-claim zones. Three independent bits:
 *
 * <ul>
 *   <li><b>Inside state</b> — whether the player is inside a zone, with the
 *       zone block and radii; drives the HUD banner.</li>
 *   <li><b>Pending panel open</b> — drives the in-client storage panel.
 *       Carries the storage block pos, the three radii, whether the viewer
 *       can edit, the panel mode and the small-box tab/row layout.</li>
 *   <li><b>Map snapshot</b> — the surface colors + heights around the claim
 *       block, used to paint the in-panel location map. Keyed to the claim
 *       pos so a snapshot for a different claim is ignored.</li>
 * </ul>
 */
public final class ClientZoneData {

    private ClientZoneData() {}

    // ─── Inside state (HUD banner) ───
    private static boolean inside = false;
    private static BlockPos zonePos = BlockPos.f_121853_;
    private static double zoneRx, zoneRy, zoneRz;

    // ─── Pending panel open ───
    private static boolean hasPanel = false;
    private static boolean pendingOpen = false;
    private static BlockPos panelPos = BlockPos.f_121853_;
    private static double panelRx, panelRy, panelRz;
    private static boolean canEdit = false;
    private static int panelMode = 1;
    private static int panelSmallTabs = 3;
    private static int panelSmallRows = 9;

    // ─── Map snapshot ───
    private static int[] mapColors = null;
    private static byte[] mapHeights = null;
    private static int mapBaseX, mapBaseZ, mapSize, mapMinY, mapMaxY;
    private static BlockPos mapForPos = BlockPos.f_121853_;

    public static void acceptState(boolean insideIn, BlockPos pos, double rx, double ry, double rz) {
        inside = insideIn;
        zonePos = pos;
        zoneRx = rx; zoneRy = ry; zoneRz = rz;
        // Keep the panel's radii in sync with updates for the same zone.
        if (hasPanel && insideIn && panelPos.equals(pos)) {
            panelRx = rx; panelRy = ry; panelRz = rz;
        }
    }

    public static void acceptOpen(BlockPos pos, double rx, double ry, double rz, boolean canEditIn,
                                  int mode, int smallTabs, int smallRows) {
        hasPanel = true;
        panelPos = pos;
        panelRx = rx; panelRy = ry; panelRz = rz;
        canEdit = canEditIn;
        panelMode = mode;
        panelSmallTabs = smallTabs;
        panelSmallRows = smallRows;
        pendingOpen = true;
        // A different claim invalidates any prior snapshot.
        if (!mapForPos.equals(pos)) {
            mapColors = null;
            mapHeights = null;
        }
    }

    public static void acceptMap(int baseX, int baseZ, int size, int minY, int maxY,
                                 int[] colors, byte[] heights) {
        // The arrays are stored by reference, not copied.
        mapBaseX = baseX; mapBaseZ = baseZ; mapSize = size;
        mapMinY = minY; mapMaxY = maxY;
        mapColors = colors; mapHeights = heights;
        // The snapshot is tagged with the current panel pos. It must arrive after the acceptOpen
        // for its claim, or it is filed under the previous one.
        mapForPos = panelPos;
    }

    public static boolean isInside() { return inside; }
    /**
     * A zone at the default position counts as none, even while inside.
     */
    public static boolean hasZone() { return inside && !zonePos.equals(BlockPos.f_121853_); }
    public static BlockPos getZonePos() { return zonePos; }
    public static AABB getZoneAABB() {
        Vec3 c = Vec3.m_82512_(zonePos);
        // The box reaches each radius on both sides of c. For example, rx=4 spans 8 blocks on x.
        return new AABB(
                c.f_82479_ - zoneRx, c.f_82480_ - zoneRy, c.f_82481_ - zoneRz,
                c.f_82479_ + zoneRx, c.f_82480_ + zoneRy, c.f_82481_ + zoneRz);
    }

    public static boolean hasPanel() { return hasPanel; }
    public static boolean consumePendingOpen() {
        boolean p = pendingOpen;
        pendingOpen = false;
        return p;
    }
    public static BlockPos getPanelPos() { return panelPos; }
    public static double getPanelRx() { return panelRx; }
    public static double getPanelRy() { return panelRy; }
    public static double getPanelRz() { return panelRz; }
    public static boolean canEdit() { return canEdit; }
    public static int panelMode() { return panelMode; }
    public static int panelSmallTabs() { return panelSmallTabs; }
    public static int panelSmallRows() { return panelSmallRows; }

    public static int[] getMapColors() { return mapColors; }
    public static byte[] getMapHeights() { return mapHeights; }
    public static int getMapBaseX() { return mapBaseX; }
    public static int getMapBaseZ() { return mapBaseZ; }
    public static int getMapSize() { return mapSize; }
    public static int getMapMinY() { return mapMinY; }
    public static int getMapMaxY() { return mapMaxY; }
    public static boolean hasMapFor(BlockPos pos) {
        // mapForPos is not matched alone; null colors mean no snapshot.
        return mapColors != null && mapForPos.equals(pos);
    }

    /**
     * Values must match the field initializers. Map base, size and Y range are left as they were,
     * but the null colors already make hasMapFor false.
     */
    public static void reset() {
        inside = false;
        zonePos = BlockPos.f_121853_;
        zoneRx = zoneRy = zoneRz = 0;
        hasPanel = false;
        pendingOpen = false;
        panelPos = BlockPos.f_121853_;
        panelRx = panelRy = panelRz = 0;
        canEdit = false;
        panelMode = 1;
        panelSmallTabs = 3;
        panelSmallRows = 9;
        mapColors = null;
        mapHeights = null;
        mapForPos = BlockPos.f_121853_;
    }

    /** Clear all cached zone state on world disconnect. */
    @Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
    public static class Events {
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            reset();
        }
    }
}
