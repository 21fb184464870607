package com.pribetor.hdws.client.gear;

import static com.pribetor.hdws.TestWorld.AK;
import static com.pribetor.hdws.TestWorld.GLOCK;
import static com.pribetor.hdws.client.gear.GearPlayer.CHEST;
import static com.pribetor.hdws.client.gear.GearPlayer.MAIN;
import static com.pribetor.hdws.client.gear.GearPlayer.SECONDARY;
import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.PlateArmorBridge;
import host.Game;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Weapon keys, quick-access binding, the wheel, the quick-use key, the quick-use pipeline, the grenade wheel. */
class WeaponsAndQuickUseTest {
    private static final String DIR = "target/weapons-and-quick-use-test";
    private static final String M870 = "tacz:modern_kinetic_gun{GunId:\"tacz:m870\"}";

    private static String hand(GearPlayer p) {
        return GearPlayer.name(p.player().m_150109_().f_35974_.get(0));
    }

    /** AK-47 to MAIN, Glock to SECONDARY (the active slot 2 then), through the gear screen; back in the world. */
    private static void equipBoth(GearPlayer p) {
        p.give(AK, 1);
        p.give(GLOCK, 1);
        p.openInventory();
        p.drag(p.find("ak47"), MAIN);
        p.drag(p.find("glock_17"), SECONDARY);
        p.key(GLFW.GLFW_KEY_ESCAPE);
    }

    /** R held, a digit, R released: uses that quick slot without the wheel. */
    private static void quickSlot(GearPlayer p, int digit) {
        p.game.key(GLFW.GLFW_KEY_R, true);
        p.key(GLFW.GLFW_KEY_0 + digit);
        p.game.key(GLFW.GLFW_KEY_R, false);
        p.game.tick();
    }

    @Test
    void numberKeysSelectTheWeaponSlotAndTheHandWaitsForItsCooldown() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Selector")) {
            equipBoth(p);
            p.game.tick(12);
            assertEquals("glock_17 x1", hand(p));

            // The AK-47's draw cooldown (RIFLE: 15 ticks) froze while slot 2 was active; it runs now, with an empty hand
            // and the cyan bar on the HUD.
            p.key(GLFW.GLFW_KEY_1);
            assertEquals(1, p.gear().activeWeaponSlot);
            assertEquals("empty", hand(p));
            int cooldown = p.gear().slotCooldowns[1];
            assertTrue(cooldown > 0 && cooldown < 15, "cooldown " + cooldown);
            assertEquals(0xFF22D3EE, p.game.frame().getRGB(2 * 423, 2 * 511));
            // Key 1 again during the cooldown changes nothing.
            p.key(GLFW.GLFW_KEY_1);
            assertEquals("empty", hand(p));
            assertEquals(cooldown - 1, p.gear().slotCooldowns[1]);

            p.game.tick(cooldown);
            assertEquals("ak47 x1", hand(p));
            p.key(GLFW.GLFW_KEY_2);
            assertEquals("glock_17 x1", hand(p));
        }
    }

    @Test
    void aDigitOverAnItemBindsItAndAgainUnbindsIt() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Binder")) {
            p.give("minecraft:bread", 3);
            p.give(GLOCK, 1);
            p.openInventory();
            p.move(p.find("bread"));
            p.key(GLFW.GLFW_KEY_1);
            p.move(p.find("glock_17"));
            p.key(GLFW.GLFW_KEY_2);
            assertEquals("bread x1", GearPlayer.name(p.gear().getBoundStack(0)));
            assertEquals("glock_17 x1", GearPlayer.name(p.gear().getBoundStack(1)));
            p.key(GLFW.GLFW_KEY_2);
            assertEquals("empty", GearPlayer.name(p.gear().getBoundStack(1)));
            // Over an empty cell a digit binds nothing.
            p.move(cell(4, 4));
            p.key(GLFW.GLFW_KEY_2);
            assertEquals("empty", GearPlayer.name(p.gear().getBoundStack(1)));
            assertEquals("bread x1", GearPlayer.name(p.gear().getBoundStack(0)));

            // Another player at this client inherits none of these bindings.
            p.key(GLFW.GLFW_KEY_ESCAPE);
            p.game.switchTo(p.game.join("Bob", false));
            p.give("minecraft:bread", 3);
            assertEquals("empty", GearPlayer.name(QuickAccessData.getBoundStack(0)));
            quickSlot(p, 1);
            assertEquals("empty", hand(p));
            assertEquals("bread x3", p.at(cell(0, 0)));
        }
    }

    @Test
    void anUnbindingReadBeforeTheSyncStaysUnbound() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Unbinder")) {
            p.give("minecraft:bread", 3);
            QuickAccessData.setBoundStack(0, Game.stack("minecraft:bread", 1));
            p.game.tick();
            QuickAccessData.setBoundStack(0, ItemStack.f_41583_);
            // A frame reads the binding before the server's sync arrives.
            QuickAccessData.getBoundStack(0);
            p.game.tick();
            assertEquals("empty", GearPlayer.name(QuickAccessData.getBoundStack(0)));
            assertEquals(-1, QuickAccessData.getSlotByStack(Game.stack("minecraft:bread", 1)));
            quickSlot(p, 1);
            assertFalse(p.gear().pendingQuickUseActive);
            assertEquals("bread x3", p.at(cell(0, 0)));
        }
    }

    @Test
    void theWheelOpensWhenRIsHeldAndUsesTheSlotUnderTheCursorOnRelease() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Wheeler")) {
            equipBoth(p);
            p.key(GLFW.GLFW_KEY_1);
            p.game.tick(15);
            QuickAccessData.setBoundStack(3, Game.stack(GLOCK, 1));
            p.game.tick();

            // Within the combo window (4 ticks) the wheel stays shut; then it opens.
            p.game.key(GLFW.GLFW_KEY_R, true);
            p.game.tick(3);
            assertNull(p.game.mc.f_91080_);
            p.game.tick(3);
            assertInstanceOf(QuickAccessScreen.class, p.game.mc.f_91080_);
            // Segment 4 (lower right), released: the Glock goes to the active slot MAIN with its cooldown; the AK-47 it
            // displaces does not fit the Glock's old slot SECONDARY (pistols only) and goes to the grid.
            p.move(new int[] {567, 320});
            p.game.key(GLFW.GLFW_KEY_R, false);
            p.game.tick();
            assertNull(p.game.mc.f_91080_);
            assertEquals("glock_17 x1", p.slot(GearSlot.MAIN_WEAPON));
            assertEquals("empty", p.slot(GearSlot.SECONDARY_WEAPON));
            assertEquals("ak47 x1", p.at(cell(0, 0)));
            assertEquals(10, p.gear().maxSlotCooldowns[1]);

            // R+5: quick slot 5 is bound to nothing, so nothing is sent.
            long revision = p.gear().moveRevision;
            quickSlot(p, 5);
            assertNull(p.game.mc.f_91080_);
            assertFalse(p.gear().pendingQuickUseActive);
            assertEquals("glock_17 x1", p.slot(GearSlot.MAIN_WEAPON));
            assertEquals(revision, p.gear().moveRevision);
        }
    }

    @Test
    void theQuickUseKeyEatsTheTopLeftConsumableOnce() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Eater")) {
            p.give(GLOCK, 1);
            p.give("minecraft:golden_apple", 3);
            p.give("minecraft:apple", 2);
            // C twice: the Glock at (0,0) is no consumable, the golden apple at (2,0) (edible at full food) is used;
            // the second C comes while that use runs and is ignored.
            p.key(GLFW.GLFW_KEY_C);
            p.key(GLFW.GLFW_KEY_C);
            assertEquals("golden_apple x3", hand(p));
            p.game.tick(45);
            assertEquals("golden_apple x2", p.at(cell(2, 0)));
            assertEquals("apple x2", p.at(cell(3, 0)));
            assertEquals("empty", hand(p));
        }
    }

    @Test
    void theQuickUsePipelineEatsStagesAutoUsesAndReturnsLeftovers() throws IOException {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Pipeline")) {
            Path wheel = Path.of(DIR, "saves/world/serverconfig/hdws/wheel_use.json");
            Files.writeString(wheel, Files.readString(wheel).replace("\"zerocontact\"", "\"zerocontact\", \"minecraft:enchanted_golden_apple\""));
            for (String id : new String[] {"minecraft:golden_apple", "minecraft:enchanted_golden_apple", "zerocontact:light_carrier", "zerocontact:ceramic_plate"}) {
                p.give(id, id.endsWith(":golden_apple") ? 3 : id.endsWith("apple") ? 2 : 1);
            }
            p.openInventory();
            p.drag(p.find("light_carrier"), CHEST);
            p.key(GLFW.GLFW_KEY_ESCAPE);
            p.game.tick(40);
            QuickAccessData.setBoundStack(0, Game.stack("minecraft:golden_apple", 1));
            QuickAccessData.setBoundStack(1, Game.stack("minecraft:enchanted_golden_apple", 1));
            QuickAccessData.setBoundStack(2, Game.stack("zerocontact:ceramic_plate", 1));
            p.game.tick();

            // Forced vanilla use: the client holds USE until the golden apple (edible at full food) is eaten, the
            // leftover goes back to its cell and USE is let go.
            quickSlot(p, 1);
            assertEquals("golden_apple x3", hand(p));
            assertTrue(p.game.mc.f_91066_.f_92095_.m_90857_());
            p.game.tick(40);
            assertFalse(p.gear().pendingQuickUseActive);
            assertEquals("golden_apple x2", p.at(cell(0, 0)));
            assertFalse(p.game.mc.f_91066_.f_92095_.m_90857_());

            // Timed auto use: the enchanted golden apple stays in its cell for 32 ticks, then one is eaten.
            quickSlot(p, 2);
            assertTrue(p.gear().pendingAutoUseActive);
            p.game.tick(32);
            assertFalse(p.gear().pendingAutoUseActive);
            assertEquals("enchanted_golden_apple x1", p.at(cell(1, 0)));

            // A plate is staged into PLATE_1, then worn in the carrier.
            quickSlot(p, 3);
            assertEquals(20, p.gear().plateMaxCooldowns[0]);
            p.game.tick(20);
            assertEquals("ceramic_plate x1", GearPlayer.name(PlateArmorBridge.getPlate(p.player(), 0)));
        }
    }

    @Test
    void theGrenadeWheelMovesTheChosenGrenadeIntoTheGrenadeSlot() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Thrower")) {
            p.give("tacz:grenade", 3);
            // Confirmed with the cursor in the centre (no segment): the wheel closes, nothing moves.
            p.key(GLFW.GLFW_KEY_G);
            assertInstanceOf(GrenadeWheelScreen.class, p.game.mc.f_91080_);
            p.move(new int[] {480, 270});
            p.key(GLFW.GLFW_KEY_G);
            assertNull(p.game.mc.f_91080_);
            assertEquals("grenade x3", p.at(cell(0, 0)));

            p.key(GLFW.GLFW_KEY_G);
            p.move(new int[] {480, 150});
            p.key(GLFW.GLFW_KEY_G);
            assertEquals("grenade x3", p.slot(GearSlot.GRENADE));
            assertNull(p.at(cell(0, 0)));
            assertEquals(4, p.gear().activeWeaponSlot);
            p.game.tick(6);
            assertEquals("grenade x3", hand(p));

            // A shotgun quick-used with the GRENADE slot active is refused; with SECONDARY active it goes to MAIN.
            p.give(M870, 1);
            QuickAccessData.setBoundStack(8, Game.stack(M870, 1));
            p.game.tick();
            quickSlot(p, 9);
            assertEquals("grenade x3", p.slot(GearSlot.GRENADE));
            assertEquals("m870 x1", p.at(cell(0, 0)));
            p.key(GLFW.GLFW_KEY_2);
            quickSlot(p, 9);
            assertEquals("m870 x1", p.slot(GearSlot.MAIN_WEAPON));
            assertTrue(p.gear().slotCooldowns[1] > 0);
        }
    }
}
