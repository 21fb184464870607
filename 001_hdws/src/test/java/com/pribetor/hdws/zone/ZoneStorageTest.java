/*
 * Drives the zone storage feature through a whole client and server: placing the zone block as an
 * operator, its editor's sliders and buttons, the client's sense of standing in a zone, and the
 * personal storage screen. Each test gets a fresh world and one Game from freshWorld, and stop
 * closes it afterwards. The restart test swaps in a new Game in the same field. click and drag
 * take GUI points, and the helpers read the local player's storage key "big" and grid.
 */
package com.pribetor.hdws.zone;

import static com.pribetor.hdws.TestWorld.ZONE;
import static com.pribetor.hdws.TestWorld.click;
import static com.pribetor.hdws.TestWorld.drag;
import static com.pribetor.hdws.TestWorld.field;
import static com.pribetor.hdws.TestWorld.give;
import static com.pribetor.hdws.TestWorld.last;
import static com.pribetor.hdws.TestWorld.openInventory;
import static com.pribetor.hdws.TestWorld.openStorage;
import static com.pribetor.hdws.TestWorld.tap;
import static com.pribetor.hdws.TestWorld.walkIntoZone;
import static com.pribetor.hdws.client.gear.GearPlayer.STORAGE;
import static com.pribetor.hdws.client.gear.GearPlayer.STORAGE_TAB_2;
import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static com.pribetor.hdws.client.gear.GearPlayer.storageCell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.zone.ClientZoneData;
import com.pribetor.hdws.client.zone.ZonePanelRenderer;
import com.pribetor.hdws.client.zone.ZoneWorldRenderer;
import com.pribetor.hdws.gear.trash.DeletedItemsStore;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageManager;
import host.Game;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The zone block, its editor, presence, and the personal storage, driven as a player does (GUI coordinates of the 960x540 screen). */
class ZoneStorageTest {
    /**
     * A spot where a second zone block is refused with "Too close to another zone."
     */
    private static final BlockPos NEAR = new BlockPos(3, 64, 10);
    private Game game;

    @BeforeEach
    void freshWorld() {
        TestWorld.fresh("target/zone-storage-test");
        game = Game.start("Player");
    }

    @AfterEach
    void stop() {
        // Closes only while a Game is running, so a test that ended with no current game is not
        // closed twice.
        if (Game.current() != null) game.close();
    }

    @Test
    void zoneBlockRefusesANeighbourAndOpensTheEditorOrTheStorage() {
        // Op level 4 lets the player place the zone block; the second placement at NEAR is refused
        // with the overlay message.
        game.setOp(game.local(), 4);
        assertTrue(TestWorld.placeZone(game, game.local()));
        assertFalse(game.place(game.local(), ModBlocks.ZONE_STORAGE.get(), NEAR));
        assertEquals("Too close to another zone.", last(game.local().player.getOverlayMessages()));
        assertTrue(game.level.m_8055_(NEAR).m_60795_());

        // As an op, using the block opens the editor: canEdit is true and the screen is not in
        // storage mode.
        game.useOn(game.local(), ZONE);
        game.tick();
        assertTrue(ClientZoneData.canEdit());
        assertFalse(screen().isStorageMode());

        tap(game, GLFW.GLFW_KEY_ESCAPE);
        // With op level 0, and ten ticks for the client to learn it is inside, the same use opens
        // the storage instead of the editor.
        game.setOp(game.local(), 0);
        game.tick(10);                                      // the client learns it stands in the zone
        game.useOn(game.local(), ZONE);
        game.tick();
        assertTrue(screen().isStorageMode());
        assertEquals(List.of(), game.errors());
    }

    @Test
    void editorSetsRadiiAndModeAndRefusesAResizeThatAnOfflineOwnersItemsWouldNotFit() throws Exception {
        // Bob's storage "big" gets an apple at x 5, and then he leaves. The resize check below
        // must therefore read an offline owner's saved items.
        Game.Session bob = game.join("Bob", false);
        PersonalStorageData bobs = PersonalStorageManager.get(bob.player);
        bobs.ensureStorage("big", 8, 80, 13);
        bobs.add("big", 0, 5, 0, 1, 1, 0, Game.stack("minecraft:apple", 1));
        game.leave(bob);

        game.setOp(game.local(), 4);
        TestWorld.placeZone(game, game.local());
        game.useOn(game.local(), ZONE);
        game.tick();
        ZoneStorageBlockEntity zone = (ZoneStorageBlockEntity) game.level.m_7702_(ZONE);
        drag(game, new int[] {368, 352}, new int[] {366, 352}); // West slider towards its left end
        // Only the west radius changes: it reads about 1.4 (within 0.05), while east keeps 8.0.
        assertEquals(1.4, zone.getWest(), 0.05);
        assertEquals(8.0, zone.getEast());
        click(game, new int[] {429, 393});                  // Show area
        assertTrue(ZoneWorldRenderer.isShown(ZONE));

        drag(game, new int[] {437, 435}, new int[] {300, 435}); // Columns 8 -> 4: Bob's item at x=5 would not fit
        // The refused resize keeps 8 columns and posts a chat message starting with the refusal
        // text.
        assertEquals(8, zone.getBigCols());
        assertTrue(last(game.local().player.getMessages()).startsWith("Размер не изменён"));
        // Renders one frame so the panel can refresh before its static sCols slider is read by
        // reflection.
        game.frame();
        Object slider = field(ZonePanelRenderer.class, "sCols");
        assertEquals(8.0, (double) field(slider, "value")); // the slider shows the zone's value again
        // A shorter drag, to 366, gives 6 columns; x 5 is still the last column of 0 to 5, so the
        // resize goes through.
        drag(game, new int[] {437, 435}, new int[] {366, 435}); // Columns 8 -> 6: Bob's item still fits
        assertEquals(6, zone.getBigCols());

        click(game, new int[] {280, 393});                  // Small
        assertEquals(2, zone.getStorageMode());
        assertEquals(List.of(), game.errors());
    }

    @Test
    void presenceEnablesTheStorageButtonInsideAndLeavingClosesTheScreen() {
        placeZoneAsOperator();
        // At x 12.5, after ten ticks, the client reports no zone, which marks this spot as
        // outside.
        game.moveTo(game.local(), 12.5, 64, 0.5);
        game.tick(10);
        assertFalse(ClientZoneData.hasZone());
        walkIntoZone(game);
        assertTrue(ClientZoneData.hasZone());
        // Inside, the STORAGE button switches the gear screen to storage mode.
        openInventory(game);
        click(game, STORAGE);
        assertTrue(screen().isStorageMode());

        // Walking back out clears the client's zone and closes the screen altogether, not just
        // storage mode.
        game.moveTo(game.local(), 12.5, 64, 0.5);
        game.tick(10);
        assertFalse(ClientZoneData.hasZone());
        assertNull(game.mc.f_91080_);
    }

    @Test
    void storageButtonOpensTheStorageOnlyInsideAZone() {
        placeZoneAsOperator();
        game.moveTo(game.local(), 12.5, 64, 0.5);
        game.tick(10);
        openInventory(game);
        click(game, STORAGE);
        // Outside a zone the button neither switches mode nor creates a storage, so storageKeys
        // stays empty.
        assertFalse(screen().isStorageMode());
        assertTrue(PersonalStorageManager.get(game.local().player).storageKeys().isEmpty());

        tap(game, GLFW.GLFW_KEY_ESCAPE);
        openStorage(game);
        assertTrue(screen().isStorageMode());
        // After openStorage, exactly one storage key exists: "big".
        assertEquals(Set.of("big"), PersonalStorageManager.get(game.local().player).storageKeys());
    }

    @Test
    void depositAndTakeByDragAndShiftClickAndALockedTabRefusesDeposits() {
        placeZoneAsOperator();
        give(game, game.local(), "minecraft:apple", 5);     // grid 0,0
        give(game, game.local(), "minecraft:iron_chestplate", 1); // grid 1,0 (2x2)
        openStorage(game);
        drag(game, cell(0, 0), storageCell(0, 0));          // drag the apples into tab 1
        click(game, cell(1, 0), 0, true);                   // shift-click the chestplate into tab 1
        // Both items went into storage, and the grid is empty.
        assertEquals(2, stored().size());
        assertTrue(grid().isEmpty());

        click(game, storageCell(0, 0), 0, true);            // shift-click the apples back
        assertEquals(1, stored().size());
        assertEquals(List.of("5 apple"), grid());

        click(game, STORAGE_TAB_2);                         // tab 2 is locked: a drop there is refused
        // The refused drop leaves one stored item, and the apples stay in the grid.
        drag(game, cell(0, 0), storageCell(0, 0));
        assertEquals(1, stored().size());
        assertEquals(1, grid().size());
        click(game, cell(0, 0), 0, true);                   // a shift-click goes to the first tab that takes deposits
        // Both stored items report tab 0, so the comments' "tab 1" is index 0.
        assertEquals(List.of(0, 0), stored().stream().map(it -> it.tab).toList());
        assertEquals(List.of(), game.errors());
    }

    @Test
    void tabToolsRenameSortSplitDeleteAndSearch() {
        placeZoneAsOperator();
        give(game, game.local(), "minecraft:apple", 5);
        give(game, game.local(), "minecraft:iron_chestplate", 1);
        openStorage(game);
        drag(game, cell(0, 0), storageCell(3, 0));          // apples at 3,0
        click(game, cell(1, 0), 0, true);                   // chestplate to the first free spot, 0,0
        click(game, new int[] {295, 55});                   // the shelf name in the header
        // Typing "Food" and pressing Enter renames tab index 0 of "big".
        game.type("Food");
        tap(game, GLFW.GLFW_KEY_ENTER);
        game.tick();
        assertEquals("Food", data().getTabName("big", 0));

        click(game, new int[] {124, 107});                  // sort: the chestplate stays at 0,0, the apples follow at 2,0
        // Found at tab 0, x 2, y 0: the 2-wide chestplate fills x 0 and 1, so the apples sort in
        // next to it.
        assertNotNull(data().find("big", 0, 2, 0));

        click(game, storageCell(2, 0), 1, false);           // context menu of the apples: Split, amount 2, confirm
        click(game, new int[] {250, 151});
        click(game, new int[] {392, 169});
        // Splitting 2 from 5 apples gives 3 stored items: the chestplate, 3 apples and 2 apples.
        assertEquals(3, stored().size());

        click(game, storageCell(0, 0), 1, false);           // context menu of the chestplate: Delete, into the trash
        click(game, new int[] {182, 211});
        assertEquals(2, stored().size());
        // Delete removes the chestplate from storage and makes it the first entry of the player's
        // live deleted-items list.
        assertEquals("minecraft:iron_chestplate", DeletedItemsStore.getLive(game.local().player.m_20148_()).get(0).stack.m_41720_().toString());

        // Control is held down around the F tap and released before typing, so "apple" goes into
        // the search field.
        game.key(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        tap(game, GLFW.GLFW_KEY_F);
        game.key(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        game.type("apple");
        assertTrue(screen().isTextInputActive());
        // With two apple stacks after the split, the header shows the first match as 1/2.
        assertTrue(game.frameText().contains("1/2"), "the first of the two apple stacks");
        assertEquals(List.of(), game.errors());
    }

    @Test
    void aSwapWhoseTwoNewPlacesWouldOverlapIsRefused() {
        placeZoneAsOperator();
        give(game, game.local(), "minecraft:apple", 1);     // grid 0,0
        give(game, game.local(), "minecraft:iron_chestplate", 1); // grid 1,0 (2x2)
        openStorage(game);
        drag(game, cell(0, 0), storageCell(0, 0));
        drag(game, cell(1, 0), storageCell(1, 0));
        drag(game, storageCell(0, 0), storageCell(1, 0));  // a swap would put the chestplate at 0,0, covering the apple at 1,0
        // Positions are unchanged after the refused swap; sorting the strings makes the check
        // independent of list order.
        assertEquals(List.of("minecraft:apple@0,0", "minecraft:iron_chestplate@1,0"),
                stored().stream().map(it -> TestWorld.id(it.stack) + "@" + it.x + "," + it.y).sorted().toList());
        assertEquals(List.of(), game.errors());
    }

    @Test
    void storageAndZoneSurviveARestartFromTheSameWorldFolder() {
        placeZoneAsOperator();
        give(game, game.local(), "minecraft:apple", 5);
        openStorage(game);
        // Deposits the 5 apples before close saves the world.
        click(game, cell(0, 0), 0, true);
        game.close();

        // A new Game on the same folder must find the zone registered at ZONE and a stored count
        // of 5. Reassigning the field lets stop close this new game.
        game = Game.start("Player");
        assertNotNull(ZoneRegistry.getAt(game.level, ZONE));
        openStorage(game);
        assertTrue(screen().isStorageMode());
        assertEquals(5, stored().get(0).stack.m_41613_());
    }

    // ---- as a player does it ----

    private void placeZoneAsOperator() {
        game.setOp(game.local(), 4);
        TestWorld.placeZone(game, game.local());
        // Drops op rights again: the first test shows an op opens the editor, while op 0 opens the
        // storage.
        game.setOp(game.local(), 0);
    }

    private GearScreen screen() {
        // Checks that a GearScreen is open and returns it already cast.
        return assertInstanceOf(GearScreen.class, game.mc.f_91080_);
    }

    private PersonalStorageData data() {
        return PersonalStorageManager.get(game.local().player);
    }

    private List<PersonalStorageData.StoredItem> stored() {
        // Only the "big" storage, the single key that openStorage creates.
        return data().items("big");
    }

    private List<String> grid() {
        return TestWorld.grid(game.local().player);
    }
}
