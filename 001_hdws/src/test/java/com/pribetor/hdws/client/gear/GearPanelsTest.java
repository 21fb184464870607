/*
 * Tests of the gear screen's side panels, each on a fresh game. Hover cards are read as lines of
 * text, and the preview figure is measured in the rendered frame. Curio drawers are checked
 * through CuriosEquipmentBridge. Armor plates are checked through PlateArmorBridge and the gear's
 * plateMaxCooldowns array. All points are raw GUI units, held in the constants and in inline
 * arrays.
 */
package com.pribetor.hdws.client.gear;

import static com.pribetor.hdws.client.gear.GearPlayer.CHEST;
import static com.pribetor.hdws.client.gear.GearPlayer.PLATE_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.gear.curios.CuriosEquipmentBridge;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.PlateArmorBridge;
import host.Game;
import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Hover cards, the equipment panel, the curios drawers and the armor plates. */
class GearPanelsTest {
    private static final String DIR = "target/gear-panels-test";
    /**
     * Raw GUI points for the chest drawer, the rigs slot shown once it is open, and the effects
     * tab.
     */
    private static final int[] CHEST_DRAWER = {155, 111}, RIGS = {183, 115}, EFFECTS_TAB = {444, 56};

    @Test
    void cardsShowGunStatsWithAttachmentsAndConsumableStats() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Reader")) {
            p.give("tacz:modern_kinetic_gun{GunId:\"tacz:ak47\",Attachments:{MUZZLE:{id:\"tacz:attachment\",Count:1b,"
                    + "tag:{AttachmentId:\"tacz:muzzle_silencer_ak\"}}}}", 1);
            p.give("zerocontact:bandage", 3);
            p.openInventory();
            p.move(p.find("ak47"));
            List<String> card = p.text();
            // containsAll matches whole elements, so each value must be its own line on the card.
            // The supplier builds the card text only if the assertion fails.
            assertTrue(card.containsAll(List.of("Damage", "5.7", "4.15 kg")), card::toString);
            p.move(p.find("bandage"));
            card = p.text();
            assertTrue(card.containsAll(List.of("Use time", "Heals", "4 HP")), card::toString);
        }
    }

    @Test
    void previewTurnsWhenDraggedAndTheTabsShowRegenAndEffects() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Turner")) {
            p.openInventory();
            int facing = figureWidth(p.game.frame());
            // A 70-unit drag across the preview turns the figure, so fewer torso-coloured pixels
            // show in the measured row.
            p.drag(new int[] {260, 200}, new int[] {330, 200});
            assertTrue(figureWidth(p.game.frame()) < facing);
            // The regen text is on screen without clicking a tab, and the effects tab of a fresh
            // player lists none.
            assertTrue(p.text().contains("1.3% per second"));
            p.click(EFFECTS_TAB);
            assertTrue(p.text().contains("No effects"));
        }
    }

    @Test
    void curioDrawerTakesTheCarrierButNotAnAppleAndShiftClickGivesItBack() throws InterruptedException {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Wearer")) {
            p.give("zerocontact:light_carrier", 1);
            p.give("minecraft:apple", 3);
            p.openInventory();
            p.click(CHEST_DRAWER);
            Thread.sleep(200);                              // the drawer slides open in 0.16 s
            // The rigs slot refuses the apple but takes the carrier. A shift-click on the slot
            // later sends the carrier back to the grid.
            p.drag(p.find("apple"), RIGS);
            assertEquals("empty", rigs(p));
            p.drag(p.find("light_carrier"), RIGS);
            assertEquals("light_carrier x1", rigs(p));
            p.click(RIGS, GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            assertEquals("empty", rigs(p));
            assertEquals("light_carrier x1", p.at(p.find("light_carrier")));
        }
    }

    @Test
    void platesStageIntoTheCarrierFromADragOrTheHandButNotWithoutACarrier() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Plater")) {
            p.give("zerocontact:light_carrier", 1);
            // Without a carrier the use stages nothing, so the cooldown stays 0. The plate stays
            // where p.find locates it later.
            useWithPlate(p);
            assertEquals(0, p.gear().plateMaxCooldowns[0]);
            p.openInventory();
            p.drag(p.find("light_carrier"), CHEST);
            p.game.tick(10);
            p.drag(p.find("ceramic_plate"), PLATE_1);
            // Dropping the plate onto PLATE_1 starts a 20-tick cooldown, and the plate is not yet
            // in the bridge.
            assertEquals(20, p.gear().plateMaxCooldowns[0]);
            assertTrue(PlateArmorBridge.getPlate(p.player(), 0).m_41619_());
            // These 19 ticks, added to those the drag took, complete the 20. The plate then shows
            // in both the bridge and the gear slot.
            p.game.tick(19);
            assertEquals("ceramic_plate x1", GearPlayer.name(PlateArmorBridge.getPlate(p.player(), 0)));
            assertEquals("ceramic_plate x1", p.slot(GearSlot.PLATE_1));
            // With the carrier worn, using a plate from the hand goes to plate index 1, with the
            // same 20-tick cooldown.
            useWithPlate(p);
            assertEquals(20, p.gear().plateMaxCooldowns[1]);
            p.game.tick(20);
            assertEquals("ceramic_plate x1", GearPlayer.name(PlateArmorBridge.getPlate(p.player(), 1)));
        }
    }

    /** A plate lands in the hand and is right-clicked in the same tick. */
    private static void useWithPlate(GearPlayer p) {
        p.player().m_150109_().m_6836_(0, Game.stack("zerocontact:ceramic_plate", 1));
        p.game.useItem(p.game.local());
        p.game.tick();
    }

    private static String rigs(GearPlayer p) {
        return GearPlayer.name(CuriosEquipmentBridge.slot(p.player(), new CuriosEquipmentBridge.Key("rigs", 0, false)).get());
    }

    /** Pixels of the preview figure's torso colour across one row of its chest. */
    private static int figureWidth(BufferedImage frame) {
        int n = 0;
        // Alpha is masked off, so only the RGB is compared, along row 350 from x 342 to 695.
        for (int x = 342; x < 696; x++) if ((frame.getRGB(x, 350) & 0xFFFFFF) == 0x4060A0) n++;
        return n;
    }
}
