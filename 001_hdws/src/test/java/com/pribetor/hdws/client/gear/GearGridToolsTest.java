/*
 * Client-driven tests of the grid toolbar and menus. Each test starts a game in DIR through
 * GearPlayer, clicks and presses keys as a player would, then checks both what the screen draws
 * and what the gear grid holds. under asks the open GearScreen what it draws under a point, so it
 * reflects the active view filter. The pin test opens the same player twice on one folder, so the
 * pin has to outlive a save and reload.
 */
package com.pribetor.hdws.client.gear;

import static com.pribetor.hdws.client.gear.GearPlayer.SORT;
import static com.pribetor.hdws.client.gear.GearPlayer.VIEW_ALL;
import static com.pribetor.hdws.client.gear.GearPlayer.VIEW_WEAPONS;
import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The toolbar's sort, the context menu's pin, and the view filters. */
class GearGridToolsTest {
    private static final String DIR = "target/gear-grid-tools-test";

    /** What the screen shows under a point, in the frame the player sees now. */
    private static String under(GearPlayer p, int[] at) {
        // Renders a frame before asking. The cast assumes the gear screen is the open screen.
        p.game.frame();
        Screen screen = p.game.mc.f_91080_;
        return GearPlayer.name(((GearScreen) screen).getItemUnderMouse(at[0], at[1]));
    }

    @Test
    void sortMergesAndPacksTheGridButLeavesPinnedItems() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Sorter")) {
            p.give("minecraft:apple", 5);
            p.give("minecraft:bread", 3);
            p.openInventory();
            p.rightClick(cell(0, 0));
            // A point in the context menu opened on cell (0,0). Confirmed with Enter, it leaves
            // two apples at (0,1).
            p.click(new int[] {556, 101});
            p.key(GLFW.GLFW_KEY_ENTER);
            assertEquals("apple x2", p.at(cell(0, 1)));
            p.drag(cell(1, 0), cell(7, 9));
            p.rightClick(cell(7, 9));
            // This is {556,118} moved by 7 columns and 9 rows of 42 units each. It is the entry
            // the pin test toggles, here applied to the bread at (7,9).
            p.click(new int[] {850, 496});
            p.click(SORT);
            // Sort merges the two apple stacks back into five at (0,0) and frees (0,1). The pinned
            // bread stays at (7,9), leaving two stacks in all.
            assertEquals("apple x5", p.at(cell(0, 0)));
            assertNull(p.at(cell(0, 1)));
            assertEquals("bread x3", p.at(cell(7, 9)));
            assertEquals(2, p.gear().getGrid().getItems().size());
        }
    }

    @Test
    void pinIsKeptInTheSavedGridAndUnpinClearsIt() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Pinner")) {
            p.give("minecraft:apple", 5);
            p.openInventory();
            p.rightClick(cell(0, 0));
            p.click(new int[] {556, 118});
        }
        // A new GearPlayer on the same folder does not empty it first, so the pin has to come back
        // from the saved game.
        try (GearPlayer p = new GearPlayer(DIR, "Pinner")) {
            assertTrue(p.gear().getGrid().getStackAt(0, 0).isPinned());
            p.openInventory();
            p.rightClick(cell(0, 0));
            p.click(new int[] {556, 118});
            assertFalse(p.gear().getGrid().getStackAt(0, 0).isPinned());
        }
    }

    @Test
    void viewFilterShowsOneKindAndBlocksSorting() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Filterer")) {
            p.give("minecraft:apple", 5);
            p.give(TestWorld.AK, 1);
            p.openInventory();
            p.drag(cell(0, 0), cell(7, 9));
            // With only weapons shown, the rifle is drawn at (0,0) and the apple's cell at (7,9)
            // looks empty.
            p.click(VIEW_WEAPONS);
            assertEquals("ak47 x1", under(p, cell(0, 0)));
            assertEquals("empty", under(p, cell(7, 9)));
            p.click(SORT);
            // Sort does nothing under a filter: the apple is still at (7,9), and the all view
            // shows it there again.
            assertEquals("apple x5", p.at(cell(7, 9)));
            p.click(VIEW_ALL);
            assertEquals("apple x5", under(p, cell(7, 9)));
        }
    }
}
