/*
 * End-to-end tests of the gear screen's moves, each through a GearPlayer on a fresh game folder.
 * Pointer and key helpers drive the client. The asserts read grid cells, equipment slots, heard
 * sounds, the open screen and entities in the world. Several tests rely on footprints: the helmet
 * is 1x2 and the chestplate 2x2. Points come from GearPlayer.cell and its slot constants. The few
 * raw points are context-menu entries, shifted 42 GUI units per cell.
 */
package com.pribetor.hdws.client.gear;

import static com.pribetor.hdws.TestWorld.AK;
import static com.pribetor.hdws.TestWorld.GLOCK;
import static com.pribetor.hdws.client.gear.GearPlayer.HELMET;
import static com.pribetor.hdws.client.gear.GearPlayer.MAIN;
import static com.pribetor.hdws.client.gear.GearPlayer.SECONDARY;
import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.MoveGearItemPacket.Location;
import java.util.List;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The gear screen's moves, as a player does them: open, drag, shift-click, rotate, split, drop. */
class GearMovesTest {
    private static final String DIR = "target/gear-moves-test";

    @Test
    void inventoryKeyOpensTheGearScreenWithOneOpenSound() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Opener")) {
            // No screen is open before the key is tapped.
            assertNull(p.game.mc.f_91080_);
            p.openInventory();
            assertInstanceOf(GearScreen.class, p.game.mc.f_91080_);
            // Two more ticks pass before the sounds are read, and by then exactly one open sound
            // has been heard.
            p.game.tick(2);
            assertEquals(List.of("inventory_open"), p.sounds());
            p.key(GLFW.GLFW_KEY_ESCAPE);
            assertNull(p.game.mc.f_91080_);
            // sounds() gives what was heard since its last call, so only the close sound shows
            // here. Nothing was logged as an error along the way.
            assertEquals(List.of("inventory_close"), p.sounds());
            assertEquals(List.of(), p.game.errors());
        }
    }

    @Test
    void dragEquipsSwapsAndUnequips() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Dragger")) {
            for (String id : List.of("minecraft:iron_sword", "minecraft:iron_helmet", AK)) p.give(id, 1);
            p.openInventory();
            p.drag(p.find("iron_sword"), MAIN);
            p.drag(p.find("iron_helmet"), HELMET);
            int[] rifle = p.find("ak47");
            // Dropping the rifle onto the occupied main slot swaps them: the sword goes back to
            // the rifle's old cell.
            p.drag(rifle, MAIN);
            assertEquals("ak47 x1", p.slot(GearSlot.MAIN_WEAPON));
            assertEquals("iron_sword x1", p.at(rifle));
            // Unequipped into a chosen cell, the 1x2 helmet covers (4,5) and (4,6).
            p.drag(HELMET, cell(4, 5));
            assertEquals("empty", p.slot(GearSlot.HELMET));
            assertEquals("iron_helmet x1", p.at(cell(4, 5)));

            // A drop onto the helmet's lower cell fits nowhere: nothing is sent.
            long revision = p.gear().moveRevision;
            p.drag(rifle, cell(4, 6));
            assertEquals("iron_sword x1", p.at(rifle));
            // An unchanged moveRevision shows that no move was sent.
            assertEquals(revision, p.gear().moveRevision);
        }
    }

    @Test
    void slotToSlotSwapKeepsTheRifleOutOfThePistolSlot() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Swapper")) {
            p.give(GLOCK, 1);
            p.give(AK, 1);
            p.openInventory();
            p.drag(p.find("glock_17"), SECONDARY);
            p.drag(p.find("ak47"), MAIN);
            // Dropping the pistol slot onto the main slot would put the rifle into the pistol
            // slot, so both guns stay where they are.
            p.drag(SECONDARY, MAIN);
            assertEquals("glock_17 x1", p.slot(GearSlot.SECONDARY_WEAPON));
            assertEquals("ak47 x1", p.slot(GearSlot.MAIN_WEAPON));
        }
    }

    @Test
    void shiftClickEquipsAndUnequips() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Shifter")) {
            p.give("minecraft:iron_sword", 1);
            p.give("minecraft:apple", 5);
            p.openInventory();
            p.click(p.find("iron_sword"), GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            assertEquals("iron_sword x1", p.slot(GearSlot.MAIN_WEAPON));
            // Shift-clicking the slot returns the sword to (0,0), the cell it left, which is still
            // free.
            p.click(MAIN, GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            assertEquals("empty", p.slot(GearSlot.MAIN_WEAPON));
            assertEquals("iron_sword x1", p.at(cell(0, 0)));
            // No slot takes apples: the quick equip leaves them where they are.
            p.click(p.find("apple"), GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            assertEquals("apple x5", p.at(cell(1, 0)));
        }
    }

    @Test
    void shiftClickLeavesGunpowderInTheGrid() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Powderer")) {
            p.give("minecraft:gunpowder", 4);
            p.openInventory();
            // "gunpowder" holds "gun", but it is no weapon.
            p.click(cell(0, 0), GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            assertEquals("gunpowder x4", p.at(cell(0, 0)));
            assertEquals("empty", p.slot(GearSlot.MAIN_WEAPON));
        }
    }

    @Test
    void gridSwapWhoseTwoNewAreasOverlapMovesNothing() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Overlapper")) {
            p.give("minecraft:apple", 1);
            p.give("minecraft:iron_chestplate", 1);
            // The apple onto the 2x2 chestplate's lower left cell: the chestplate would return to (0,0) and cover it.
            ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(Location.GRID, 0, 0, Location.GRID, 1, 1, 0));
            p.game.tick();
            assertEquals("apple x1", p.at(cell(0, 0)));
            assertEquals("iron_chestplate x1", p.at(cell(2, 1)));
            GridInventory grid = p.gear().getGrid();
            int covered = 0;
            for (int x = 0; x < grid.getWidth(); x++) {
                for (int y = 0; y < grid.getHeight(); y++) if (grid.getStackAt(x, y) != null) covered++;
            }
            // One apple cell plus four chestplate cells. Five covered cells means each stack still
            // has cells of its own.
            assertEquals(1 + 4, covered, "no two stacks share a cell");
        }
    }

    @Test
    void rKeyRotatesTheHeldItem() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Rotator")) {
            p.give("minecraft:iron_helmet", 1);
            p.openInventory();
            // Pressing picks up the 1x2 helmet; R turns it while it is held.
            p.press(cell(0, 0));
            p.key(GLFW.GLFW_KEY_R);
            // The grab point turns with the item: 63 px right of the 2x1 footprint's left edge, 21 down.
            p.release(new int[] {509 + 2 * 42 + 63, 49 + 5 * 42 + 21});
            // Turned to 2x1 with its left edge in column 2, the helmet covers (2,5) and (3,5), and
            // its rotation reads 1.
            assertEquals("iron_helmet x1", p.at(cell(3, 5)));
            assertEquals(1, p.gear().getGrid().getStackAt(2, 5).getRotation());
            // Drains the sounds so far, so the next assertion hears only the second R, pressed
            // with nothing held.
            p.sounds();
            p.key(GLFW.GLFW_KEY_R);
            assertEquals(List.of(), p.sounds());
        }
    }

    @Test
    void ctrlDragAndTheContextMenuSplitAStack() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Splitter")) {
            p.give("minecraft:apple", 5);
            p.give("minecraft:bread", 3);
            p.openInventory();
            // Control is held through the whole drag, so the drop brings up the amount selector
            // that UP and Enter then answer.
            p.game.key(GLFW.GLFW_KEY_LEFT_CONTROL, true);
            p.drag(cell(0, 0), cell(3, 3));
            p.game.key(GLFW.GLFW_KEY_LEFT_CONTROL, false);
            p.key(GLFW.GLFW_KEY_UP);
            p.key(GLFW.GLFW_KEY_ENTER);
            // After UP and Enter, three apples have moved to (3,3) and two stay at (0,0).
            assertEquals("apple x2", p.at(cell(0, 0)));
            assertEquals("apple x3", p.at(cell(3, 3)));

            p.rightClick(cell(1, 0));
            // This is {556,101} from the sort test, moved one 42-unit column right for the bread
            // at (1,0). Enter splits one bread into the free cell (2,0).
            p.click(new int[] {598, 101});
            p.key(GLFW.GLFW_KEY_ENTER);
            assertEquals("bread x2", p.at(cell(1, 0)));
            assertEquals("bread x1", p.at(cell(2, 0)));
            // SPLIT is greyed out for a stack of one: no amount selector, no change.
            p.rightClick(cell(2, 0));
            p.click(new int[] {640, 101});
            p.key(GLFW.GLFW_KEY_ENTER);
            assertEquals("bread x1", p.at(cell(2, 0)));
            // Apples 2 and 3, bread 2 and 1: four stacks.
            assertEquals(4, p.gear().getGrid().getItems().size());
        }
    }

    @Test
    void dropKeyThrowsTheHoveredItemIntoTheWorld() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Dropper")) {
            p.give("minecraft:apple", 5);
            p.openInventory();
            p.move(cell(0, 0));
            p.key(GLFW.GLFW_KEY_G);
            assertNull(p.at(cell(0, 0)));
            // Counts item entities in the player's box grown by 3 blocks on each side. Exactly one
            // is found, carrying all five apples.
            List<ItemEntity> items = p.game.level.m_6443_(ItemEntity.class, p.player().m_20191_().inflate(3), e -> true);
            assertEquals(1, items.size());
            assertEquals("apple x5", GearPlayer.name(items.get(0).m_32055_()));
            // Over an empty cell the key drops nothing.
            p.move(cell(3, 3));
            p.key(GLFW.GLFW_KEY_G);
            assertEquals(1, p.game.level.m_6443_(ItemEntity.class, p.player().m_20191_().inflate(3), e -> true).size());
        }
    }
}
