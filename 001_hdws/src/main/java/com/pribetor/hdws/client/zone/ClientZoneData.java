/*
 * Caches on the client the zone containment pushed by acceptState, the panel settings pushed by
 * acceptOpen and a scanned map pushed by acceptMap, all in static fields read through getters.
 * acceptState keeps an open panel's radii in step with live updates for the same position, and
 * acceptOpen drops the map when the position changes. acceptMap tags the map with the current
 * panelPos, so it belongs after the acceptOpen for that zone. Logging out calls reset, which
 * restores the field defaults.
 */
package com.pribetor.hdws.client.zone;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side cache of zone containment, panel data and the scanned map.
 * Each accept call overwrites the cached values; everything is cleared on logout.
 */
public final class ClientZoneData {

    private ClientZoneData() {}

    // Live containment.
    private static boolean inside = false;
    /**
     * hasZone treats this starting value as meaning no zone.
     */
    private static BlockPos zonePos = BlockPos.f_121853_;
    /**
     * Six entries in the order +y, -y, +x, -x, +z, -z, as read by getZoneAABB.
     */
    private static double[] zoneRadii = zeros();

    // Panel payload.
    private static boolean hasPanel = false;
    private static boolean pendingOpen = false;
    private static BlockPos panelPos = BlockPos.f_121853_;
    private static double[] panelRadii = zeros();
    private static boolean canEdit = false;
    private static int panelMode = 1;
    private static int panelSmallTabs = 3, panelSmallRows = 9, panelSmallCols = 8;
    private static int panelBigTabs = 13, panelBigRows = 80, panelBigCols = 8;

    // Scanned map.
    private static int[] mapColors = null;
    private static byte[] mapHeights = null;
    private static int mapBaseX, mapBaseZ, mapSize, mapMinY, mapMaxY;
    private static BlockPos mapForPos = BlockPos.f_121853_;

    private static double[] zeros() { return new double[6]; }

    public static void acceptState(boolean insideIn, BlockPos pos, double[] radii) {
        inside = insideIn;
        zonePos = pos;
        // A null or wrongly sized array becomes all zeros; otherwise a copy is kept, so later
        // changes to the caller's array do not reach the cache.
        zoneRadii = radii == null || radii.length != 6 ? zeros() : radii.clone();
        // While a panel is open for this zone, keep its radii in sync with live updates.
        if (hasPanel && insideIn && panelPos.equals(pos)) {
            panelRadii = zoneRadii.clone();
        }
    }

    /**
     * Overwrites every panel setting and raises pendingOpen, which a reader clears through
     * consumePendingOpen.
     */
    public static void acceptOpen(BlockPos pos, double[] radii, boolean canEditIn, int mode,
                                   int smallTabs, int smallRows, int smallCols,
                                   int bigTabs, int bigRows, int bigCols) {
        hasPanel = true;
        panelPos = pos;
        panelRadii = radii == null || radii.length != 6 ? zeros() : radii.clone();
        canEdit = canEditIn;
        panelMode = mode;
        panelSmallTabs = smallTabs;
        panelSmallRows = smallRows;
        panelSmallCols = smallCols;
        panelBigTabs = bigTabs;
        panelBigRows = bigRows;
        panelBigCols = bigCols;
        pendingOpen = true;
        // A different zone than before invalidates the cached map.
        if (!mapForPos.equals(pos)) {
            mapColors = null;
            mapHeights = null;
        }
    }

    public static void acceptMap(int baseX, int baseZ, int size, int minY, int maxY, int[] colors, byte[] heights) {
        mapBaseX = baseX;
        mapBaseZ = baseZ;
        mapSize = size;
        mapMinY = minY;
        mapMaxY = maxY;
        mapColors = colors;
        mapHeights = heights;
        // The map is tagged with the last opened panel's position rather than a parameter, so
        // hasMapFor only matches once acceptOpen has set panelPos.
        mapForPos = panelPos;
    }

    // Containment ---------------------------------------------------------

    public static boolean isInside() { return inside; }

    /**
     * Being inside is not enough: a position equal to the starting value still counts as no zone.
     */
    public static boolean hasZone() { return inside && !zonePos.equals(BlockPos.f_121853_); }

    public static BlockPos getZonePos() { return zonePos; }

    /**
     * Returns a copy, so callers cannot alter the cached radii.
     */
    public static double[] getZoneRadii() { return zoneRadii.clone(); }

    public static AABB getZoneAABB() {
        Vec3 c = Vec3.m_82512_(zonePos);
        // With radii {2,1,3,4,5,6}, the box spans c.x-4 to c.x+3, c.y-1 to c.y+2 and c.z-6 to
        // c.z+5.
        return new AABB(c.f_82479_ - zoneRadii[3], c.f_82480_ - zoneRadii[1], c.f_82481_ - zoneRadii[5],
                c.f_82479_ + zoneRadii[2], c.f_82480_ + zoneRadii[0], c.f_82481_ + zoneRadii[4]);
    }

    // Panel payload -------------------------------------------------------

    public static boolean hasPanel() { return hasPanel; }

    /** True once after acceptOpen, then false until the next acceptOpen. */
    public static boolean consumePendingOpen() {
        // Reading and then clearing makes the signal fire once per acceptOpen, however often it is
        // polled.
        boolean p = pendingOpen;
        pendingOpen = false;
        return p;
    }

    public static BlockPos getPanelPos() { return panelPos; }

    public static double[] getPanelRadii() { return panelRadii.clone(); }

    public static boolean canEdit() { return canEdit; }

    public static int panelMode() { return panelMode; }

    public static int panelSmallTabs() { return panelSmallTabs; }

    public static int panelSmallRows() { return panelSmallRows; }

    public static int panelSmallCols() { return panelSmallCols; }

    /**
     * Mode 1 picks the big layout and any other value picks the small one; with the defaults, mode
     * 0 gives 3 tabs and mode 1 gives 13.
     */
    public static int tabsForMode(int mode) { return mode == 1 ? panelBigTabs : panelSmallTabs; }

    public static int rowsForMode(int mode) { return mode == 1 ? panelBigRows : panelSmallRows; }

    public static int colsForMode(int mode) { return mode == 1 ? panelBigCols : panelSmallCols; }

    // Map -----------------------------------------------------------------

    public static int[] getMapColors() { return mapColors; }

    /**
     * Returns the stored array itself, not a copy, and is null until a map arrives or after it is
     * dropped.
     */
    public static byte[] getMapHeights() { return mapHeights; }

    public static int getMapBaseX() { return mapBaseX; }

    public static int getMapBaseZ() { return mapBaseZ; }

    public static int getMapSize() { return mapSize; }

    public static int getMapMinY() { return mapMinY; }

    public static int getMapMaxY() { return mapMaxY; }

    public static boolean hasMapFor(BlockPos pos) {
        // A map is cleared by acceptOpen for another position and by reset, so this is false in
        // both cases until acceptMap runs again.
        return mapColors != null && mapForPos.equals(pos);
    }

    /**
     * The values here repeat the field initializers, so the two must be changed together.
     */
    public static void reset() {
        inside = false;
        zonePos = BlockPos.f_121853_;
        zoneRadii = zeros();
        hasPanel = false;
        pendingOpen = false;
        panelPos = BlockPos.f_121853_;
        panelRadii = zeros();
        canEdit = false;
        panelMode = 1;
        panelSmallTabs = 3;
        panelSmallRows = 9;
        panelSmallCols = 8;
        panelBigTabs = 13;
        panelBigRows = 80;
        panelBigCols = 8;
        mapColors = null;
        mapHeights = null;
        mapForPos = BlockPos.f_121853_;
    }

    /**
     * Registered only on the client side, so logging out of a server clears every cached value
     * before the next session.
     */
    @Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
    public static class Events {
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            reset();
        }
    }
}
