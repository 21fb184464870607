/*
 * Tests of items with their own grid actions, each on a fresh game. The ammo box is held with
 * press and filled or emptied by right-clicking ammo stacks. Storage upgrades are used with a
 * shift right-click and checked through PersonalStorageManager. The creative panel is tried in
 * creative mode and then in survival. boxCount reads the count of the first ammo box in the grid
 * and fails the test if there is none.
 */
package com.pribetor.hdws.client.gear;

import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribetor.hdws.storage.PersonalStorageManager;
import com.tacz.guns.init.ModItems;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The ammo box, the storage upgrade and the creative panel. */
class GearItemActionsTest {
    private static final String DIR = "target/gear-item-actions-test";

    @Test
    void ammoBoxFillsFromItsCalibreOnlyAndEmptiesIntoAFreeCell() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Loader")) {
            p.give("tacz:ammo_box{AmmoId:\"tacz:9mm\",AmmoCount:20}", 1);
            p.give("tacz:ammo{AmmoId:\"tacz:762x39\"}", 30);
            p.give("tacz:ammo{AmmoId:\"tacz:9mm\"}", 50);
            p.openInventory();
            // In the order given, the box sits at (0,0), the 7.62 rounds at (1,0) and the 9mm at
            // (2,0). Pressing holds the box.
            p.press(cell(0, 0));
            p.rightClick(cell(2, 0));
            // The box's 20 plus the 50 matching 9mm rounds makes 70.
            assertEquals(70, boxCount(p));
            p.rightClick(cell(3, 0));
            // Right-clicking the free cell (3,0) empties all 70 rounds there. The grid then reads
            // box, 30 rounds of 7.62, 70 rounds of 9mm.
            assertEquals(0, boxCount(p));
            assertEquals(List.of("1 ammo_box", "30 ammo", "70 ammo"), p.grid());
            p.rightClick(cell(1, 0));                       // an empty box takes any calibre: 7.62
            p.release(cell(0, 0));
            p.press(cell(0, 0));
            p.rightClick(cell(3, 0));                       // 9mm into a 7.62 box: refused
            // The box keeps the 30 rounds of 7.62 it took, and the 9mm stack stays at 70.
            assertEquals(30, boxCount(p));
            assertEquals(List.of("1 ammo_box", "70 ammo"), p.grid());
        }
    }

    @Test
    void storageUpgradeUnlocksTabsAndIsUsedUpButNotPastTheLastTab() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Upgrader")) {
            for (String id : List.of("hdws:storage_upgrade_2", "hdws:storage_upgrade_8", "hdws:storage_upgrade_1")) p.give(id, 1);
            p.openInventory();
            p.click(cell(0, 0), GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
            // The first upgrade, _2, raises the unlocked tabs to 3.
            assertEquals(3, PersonalStorageManager.get(p.player()).unlockedTabs());
            p.click(cell(1, 0), GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
            assertEquals(13, PersonalStorageManager.get(p.player()).unlockedTabs());
            p.click(cell(2, 0), GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
            // After _8 the count is 13. The last upgrade, _1, is not used up and is the only item
            // left in the grid.
            assertEquals(List.of("1 storage_upgrade_1"), p.grid());
        }
    }

    @Test
    void creativePanelGivesTheAmountChosenButNothingInSurvival() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Creator")) {
            // setGameMode is not a helper that ticks by itself, so a tick follows before the
            // screen opens.
            p.game.setGameMode(p.game.local(), GameType.CREATIVE);
            p.game.tick();
            p.openInventory();
            p.click(new int[] {495, 459});                  // the "C" button
            p.click(new int[] {395, 61});                   // the Guns tab
            p.rightClick(new int[] {391, 237});             // 9mm: the amount selector
            p.click(new int[] {400, 198});
            p.type("3");
            p.key(GLFW.GLFW_KEY_ENTER);
            assertEquals(List.of("3 ammo"), p.grid());
            p.game.setGameMode(p.game.local(), GameType.SURVIVAL);
            p.game.tick();
            // In survival this shift-click adds nothing: the grid still holds only the three
            // rounds.
            p.click(new int[] {139, 278}, GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            assertEquals(List.of("3 ammo"), p.grid());
        }
    }

    private static int boxCount(GearPlayer p) {
        for (var gs : p.gear().getGrid().getItems()) {
            ItemStack s = gs.getStack();
            if (s.m_41720_() == ModItems.AMMO_BOX) return ModItems.AMMO_BOX.getAmmoCount(s);
        }
        throw new AssertionError("no ammo box");
    }
}
