package com.pribetor.hdws.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.zone.ClientZoneData;
import com.pribetor.hdws.client.zone.ZonePanelRenderer;
import com.pribetor.hdws.client.zone.ZoneWorldRenderer;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.trash.DeletedItemsStore;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageManager;
import host.Game;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 40-45: the zone block, its editor, presence, and the personal storage, driven as a player does (GUI coordinates of the 960x540 screen). */
class ZoneStorageTest {
    private static final Path GAME_DIR = Path.of("target/zone-storage-test");
    private static final BlockPos ZONE = new BlockPos(3, 64, 0), NEAR = new BlockPos(3, 64, 10);
    private static final int STORAGE_BUTTON_X = 495, STORAGE_BUTTON_Y = 438;
    private Game game;

    @BeforeEach
    void freshWorld() throws IOException {
        if (Files.exists(GAME_DIR)) {
            try (Stream<Path> files = Files.walk(GAME_DIR)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        System.setProperty("hdws.gameDir", GAME_DIR.toString());
        game = Game.start("Player");
    }

    @AfterEach
    void stop() {
        if (Game.current() != null) game.close();
    }

    @Test
    void job40ZoneBlockRefusesANeighbourAndOpensTheEditorOrTheStorage() {
        game.setOp(game.local(), 4);
        assertTrue(game.place(game.local(), ModBlocks.ZONE_STORAGE.get(), ZONE));
        assertFalse(game.place(game.local(), ModBlocks.ZONE_STORAGE.get(), NEAR));
        assertEquals("Too close to another zone.", last(game.local().player.getOverlayMessages()));
        assertTrue(game.level.m_8055_(NEAR).m_60795_());

        game.useOn(game.local(), ZONE);
        game.tick();
        assertTrue(ClientZoneData.canEdit());
        assertFalse(screen().isStorageMode());

        key(GLFW.GLFW_KEY_ESCAPE);
        game.setOp(game.local(), 0);
        game.tick(10);                                      // the client learns it stands in the zone
        game.useOn(game.local(), ZONE);
        game.tick();
        assertTrue(screen().isStorageMode());
        assertEquals(List.of(), game.errors());
    }

    @Test
    void job41EditorSetsRadiiAndModeAndRefusesAResizeThatAnOfflineOwnersItemsWouldNotFit() throws Exception {
        Game.Session bob = game.join("Bob", false);
        PersonalStorageData bobs = PersonalStorageManager.get(bob.player);
        bobs.ensureStorage("big", 8, 80, 13);
        bobs.add("big", 0, 5, 0, 1, 1, 0, Game.stack("minecraft:apple", 1));
        game.leave(bob);

        game.setOp(game.local(), 4);
        game.place(game.local(), ModBlocks.ZONE_STORAGE.get(), ZONE);
        game.useOn(game.local(), ZONE);
        game.tick();
        ZoneStorageBlockEntity zone = (ZoneStorageBlockEntity) game.level.m_7702_(ZONE);
        drag(368, 352, 366, 352);                           // West slider towards its left end
        assertEquals(1.4, zone.getWest(), 0.05);
        assertEquals(8.0, zone.getEast());
        click(429, 393);                                    // Show area
        assertTrue(ZoneWorldRenderer.isShown(ZONE));

        drag(437, 435, 300, 435);                           // Columns 8 -> 4: Bob's item at x=5 would not fit
        assertEquals(8, zone.getBigCols());
        assertTrue(last(game.local().player.getMessages()).startsWith("Размер не изменён"));
        Field cols = ZonePanelRenderer.class.getDeclaredField("sCols");
        cols.setAccessible(true);
        game.frame();
        Object slider = cols.get(null);
        Field value = slider.getClass().getDeclaredField("value");
        value.setAccessible(true);
        assertEquals(8.0, value.getDouble(slider));          // the slider shows the zone's value again
        drag(437, 435, 366, 435);                           // Columns 8 -> 6: Bob's item still fits
        assertEquals(6, zone.getBigCols());

        click(280, 393);                                    // Small
        assertEquals(2, zone.getStorageMode());
        assertEquals(List.of(), game.errors());
    }

    @Test
    void job42PresenceEnablesTheStorageButtonInsideAndLeavingClosesTheScreen() {
        placeZoneAsOperator();
        game.moveTo(game.local(), 12.5, 64, 0.5);
        game.tick(10);
        assertFalse(ClientZoneData.hasZone());
        walkIn();
        assertTrue(ClientZoneData.hasZone());
        key(game.mc.f_91066_.f_92092_.getKey().m_84873_());
        click(STORAGE_BUTTON_X, STORAGE_BUTTON_Y);
        assertTrue(screen().isStorageMode());

        game.moveTo(game.local(), 12.5, 64, 0.5);
        game.tick(10);
        assertFalse(ClientZoneData.hasZone());
        assertNull(game.mc.f_91080_);
    }

    @Test
    void job43StorageButtonOpensTheStorageOnlyInsideAZone() {
        placeZoneAsOperator();
        game.moveTo(game.local(), 12.5, 64, 0.5);
        game.tick(10);
        key(game.mc.f_91066_.f_92092_.getKey().m_84873_());
        click(STORAGE_BUTTON_X, STORAGE_BUTTON_Y);
        assertFalse(screen().isStorageMode());
        assertTrue(PersonalStorageManager.get(game.local().player).storageKeys().isEmpty());

        key(GLFW.GLFW_KEY_ESCAPE);
        openStorage();
        assertTrue(screen().isStorageMode());
        assertEquals(Set.of("big"), PersonalStorageManager.get(game.local().player).storageKeys());
    }

    @Test
    void job44DepositAndTakeByDragAndShiftClickAndALockedTabRefusesDeposits() {
        placeZoneAsOperator();
        give("minecraft:apple", 5);                         // grid 0,0
        give("minecraft:iron_chestplate", 1);               // grid 1,0 (2x2)
        openStorage();
        drag(gridX(0), gridY(0), storeX(0), storeY(0));     // drag the apples into tab 1
        shiftClick(gridX(1), gridY(0));                    // shift-click the chestplate into tab 1
        assertEquals(2, stored().size());
        assertTrue(grid().isEmpty());

        shiftClick(storeX(0), storeY(0));                  // shift-click the apples back
        assertEquals(1, stored().size());
        assertEquals(5, grid().get(0).m_41613_());

        click(130 + 27, 71);                                // tab 2 is locked: a drop there is refused
        drag(gridX(0), gridY(0), storeX(0), storeY(0));
        assertEquals(1, stored().size());
        assertEquals(1, grid().size());
        shiftClick(gridX(0), gridY(0));                    // a shift-click goes to the first tab that takes deposits
        assertEquals(List.of(0, 0), stored().stream().map(it -> it.tab).toList());
        assertEquals(List.of(), game.errors());
    }

    @Test
    void job45TabToolsRenameSortSplitDeleteAndSearch() {
        placeZoneAsOperator();
        give("minecraft:apple", 5);
        give("minecraft:iron_chestplate", 1);
        openStorage();
        drag(gridX(0), gridY(0), storeX(3), storeY(0));     // apples at 3,0
        shiftClick(gridX(1), gridY(0));                    // chestplate to the first free spot, 0,0
        click(295, 55);                                     // the shelf name in the header
        game.type("Food");
        key(GLFW.GLFW_KEY_ENTER);
        game.tick();
        assertEquals("Food", data().getTabName("big", 0));

        click(124, 107);                                    // sort: the chestplate stays at 0,0, the apples follow at 2,0
        assertNotNull(data().find("big", 0, 2, 0));

        click(storeX(2), storeY(0), 1);                     // context menu of the apples: Split, amount 2, confirm
        click(250, 151);
        click(392, 169);
        assertEquals(3, stored().size());

        click(storeX(0), storeY(0), 1);                     // context menu of the chestplate: Delete, into the trash
        click(182, 211);
        assertEquals(2, stored().size());
        assertEquals("minecraft:iron_chestplate", DeletedItemsStore.getLive(game.local().player.m_20148_()).get(0).stack.m_41720_().toString());

        game.key(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        key(GLFW.GLFW_KEY_F);
        game.key(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        game.type("apple");
        assertTrue(screen().isTextInputActive());
        assertEquals(List.of(), game.errors());
    }

    @Test
    void storageAndZoneSurviveARestartFromTheSameWorldFolder() {
        placeZoneAsOperator();
        give("minecraft:apple", 5);
        openStorage();
        shiftClick(gridX(0), gridY(0));
        game.close();

        game = Game.start("Player");
        assertNotNull(ZoneRegistry.getAt(game.level, ZONE));
        openStorage();
        assertTrue(screen().isStorageMode());
        assertEquals(5, stored().get(0).stack.m_41613_());
    }

    // ---- as a player does it ----

    private void placeZoneAsOperator() {
        game.setOp(game.local(), 4);
        game.place(game.local(), ModBlocks.ZONE_STORAGE.get(), ZONE);
        game.setOp(game.local(), 0);
    }

    private void walkIn() {
        game.moveTo(game.local(), 4.5, 64, 0.5);
        game.tick(10);
    }

    private void openStorage() {
        walkIn();
        key(game.mc.f_91066_.f_92092_.getKey().m_84873_());
        click(STORAGE_BUTTON_X, STORAGE_BUTTON_Y);
    }

    private void give(String id, int count) {
        game.give(game.local(), Game.stack(id, count));
        game.tick();
    }

    private void key(int glfwKey) {
        game.key(glfwKey, true);
        game.key(glfwKey, false);
        game.tick();
    }

    private void click(int x, int y) {
        click(x, y, 0);
    }

    private void shiftClick(int x, int y) {
        game.key(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        click(x, y, 0);
        game.key(GLFW.GLFW_KEY_LEFT_SHIFT, false);
    }

    private void click(int x, int y, int button) {
        game.mouseMove(x, y);
        game.mouseButton(button, true);
        game.mouseButton(button, false);
        game.tick();
    }

    private void drag(int x1, int y1, int x2, int y2) {
        game.mouseMove(x1, y1);
        game.mouseButton(0, true);
        game.mouseDrag(0, x2, y2);
        game.mouseButton(0, false);
        game.tick();
    }

    private static int gridX(int cell) { return 509 + 42 * cell + 21; }
    private static int gridY(int cell) { return 49 + 42 * cell + 21; }
    private static int storeX(int cell) { return 135 + 42 * cell + 21; }
    private static int storeY(int cell) { return 99 + 42 * cell + 21; }

    private GearScreen screen() {
        return assertInstanceOf(GearScreen.class, game.mc.f_91080_);
    }

    private PersonalStorageData data() {
        return PersonalStorageManager.get(game.local().player);
    }

    private List<PersonalStorageData.StoredItem> stored() {
        return data().items("big");
    }

    /** The gear grid's stacks. */
    private List<ItemStack> grid() {
        return game.local().player.getCapability(GearCapability.GEAR).orElseThrow()
                .getGrid().getItems().stream().map(GridStack::getStack).toList();
    }

    private static String last(List<Component> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }
}
