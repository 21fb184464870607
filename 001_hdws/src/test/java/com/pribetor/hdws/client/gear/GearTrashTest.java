package com.pribetor.hdws.client.gear;

import static com.pribetor.hdws.client.gear.GearPlayer.TRASH;
import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.gear.trash.DeletedItemsStore;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Deleting to the trash from the context menu; the trash panel shows, restores and keeps items. */
class GearTrashTest {
    private static final String DIR = "target/gear-trash-test";
    /** The DELETE row of the menu of a 1x1 item at cell (0,0) (rows SPLIT, PIN, DELETE), and of a gun there (INSPECT before DELETE). */
    private static final int[] DELETE_ROW = {556, 135}, GUN_DELETE_ROW = {556, 152};
    /** The first trash entry, and the Restore button of the confirm dialog. */
    private static final int[] TRASH_FIRST = {148, 86}, RESTORE = {439, 282};

    private static List<String> trash(GearPlayer p) {
        return DeletedItemsStore.getLive(p.player().m_20148_()).stream().map(e -> GearPlayer.name(e.stack)).toList();
    }

    @Test
    void contextMenuDeleteMovesTheItemToTheTrash() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Deleter")) {
            p.give("minecraft:apple", 5);
            p.openInventory();
            long revision = p.clientGear().moveRevision;
            p.rightClick(cell(0, 0));
            p.click(DELETE_ROW);
            assertNull(p.at(cell(0, 0)));
            assertEquals(List.of("apple x5"), trash(p));
            // The screen hides the deleted cell until the synced moveRevision moves on.
            assertTrue(p.clientGear().moveRevision > revision);
        }
    }

    @Test
    void trashPanelRestoresAnItemDeletedBeforeARestart() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Restorer")) {
            p.give(TestWorld.GLOCK, 1);
            p.openInventory();
            p.rightClick(cell(0, 0));
            p.click(GUN_DELETE_ROW);
            assertNull(p.at(cell(0, 0)));
        }
        try (GearPlayer p = new GearPlayer(DIR, "Restorer")) {
            p.openInventory();
            p.click(TRASH);
            assertEquals(List.of("glock_17 x1"), ClientDeletedItemsData.items.stream().map(e -> GearPlayer.name(e.stack)).toList());
            p.drag(TRASH_FIRST, cell(3, 4));
            p.click(RESTORE);
            assertEquals("glock_17 x1", p.at(cell(3, 4)));
            assertEquals(List.of(), trash(p));
            assertEquals(List.of(), ClientDeletedItemsData.items);
        }
    }

    @Test
    void restoreIntoAFullGridKeepsOnlyWhatDidNotFitInTheTrash() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Hoarder")) {
            p.give("minecraft:apple", 64);
            p.openInventory();
            p.rightClick(cell(0, 0));
            p.click(DELETE_ROW);
            p.give("minecraft:apple", 10);
            for (int count : new int[] {2304, 2304, 448}) p.give("minecraft:stone", count);
            assertEquals(80, p.gear().getGrid().getItems().size());
            p.click(TRASH);
            p.click(TRASH_FIRST, GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            p.click(RESTORE);
            // The apple stack took 54 of the 64; only the 10 left over go back to the trash.
            assertEquals("apple x64", p.at(cell(0, 0)));
            assertEquals(List.of("apple x10"), trash(p));
        }
    }
}
