/*
 * Drives the refit flow through a running client and server. Each test gives items, opens the gear
 * or storage screen and shift-right-clicks a gun, which opens GunRefitScreen. While that screen is
 * open, matching attachments are seeded into the player's vanilla inventory, and refit asks the
 * host to fit or unload one. Escape and a few ticks end the session, after which nothing may stay
 * seeded and the gun, grid or storage cell must hold the result. The last two tests put apples
 * into hotbar slot 8 before inspecting, then check that dying or leaving drops all five.
 */
package com.pribetor.hdws.client.gear;

import static com.pribetor.hdws.TestWorld.AK;
import static com.pribetor.hdws.client.gear.GearPlayer.SECONDARY;
import static com.pribetor.hdws.client.gear.GearPlayer.storageCell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.storage.PersonalStorageManager;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.gui.GunRefitScreen;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Inspecting a gun from the grid, a slot or the storage, and the refit session around it. */
class RefitSessionTest {
    private static final String DIR = "target/refit-session-test";
    /**
     * An attachment in the spec form give accepts: the item id, then NBT naming the attachment.
     * Every test gives it, but only the AK takes it.
     */
    private static final String SCOPE = "tacz:attachment{AttachmentId:\"tacz:scope_acog\"}";

    @Test
    void gridInspectSeedsTheAttachmentsRefitsTheGunThereAndTakesThemBack() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Fitter")) {
            p.give(AK, 1);
            p.give(SCOPE, 1);
            p.give("tacz:attachment{AttachmentId:\"tacz:muzzle_silencer_ak\"}", 1);
            p.openInventory();
            // Shift plus right button on the AK's origin cell is the inspect action that opens the
            // refit screen.
            p.click(p.find("ak47"), GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
            assertInstanceOf(GunRefitScreen.class, p.game.mc.f_91080_);
            // One more tick before seeded reads the server inventory; each inspect in this file
            // waits the same way.
            p.game.tick();
            // seeded sorts its ids, so the order of the gives does not matter.
            assertEquals(List.of("muzzle_silencer_ak", "scope_acog"), seeded(p));
            // Fits the scope from the inventory slot it was seeded into, with no type to unload.
            assertEquals("ok", refit(p, slotOf(p, "scope_acog"), null));
            p.key(GLFW.GLFW_KEY_ESCAPE);
            // Eight ticks pass for the refit screen to close and the gear screen to return.
            p.game.tick(8);
            assertInstanceOf(GearScreen.class, p.game.mc.f_91080_);
            assertEquals(List.of(), seeded(p));
            // The scope went into the gun, so only the silencer comes back to the grid as an
            // attachment.
            assertEquals(List.of("1 modern_kinetic_gun", "1 attachment"), p.grid());
            // The first grid item is the gun, matching the first entry of the listing just
            // checked.
            assertEquals("tacz:scope_acog", attachment(p.gear().getGrid().getItems().get(0).getStack(), AttachmentType.SCOPE));
        }
    }

    @Test
    void activeRefitReturnsAnUnloadedAttachmentAndOffersNoneTheGunRefuses() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Unloader")) {
            // A Glock that already has an extended mag in its Attachments NBT.
            p.give("tacz:modern_kinetic_gun{GunId:\"tacz:glock_17\",Attachments:{EXTENDED_MAG:{id:\"tacz:attachment\",Count:1b,"
                    + "tag:{AttachmentId:\"tacz:extended_mag_1\"}}}}", 1);
            p.give(SCOPE, 1);
            p.openInventory();
            p.drag(p.find("glock_17"), SECONDARY);
            p.game.tick(12);
            p.click(SECONDARY, GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
            p.game.tick();
            // With nothing seeded, slotOf would throw, so this test unloads instead of fitting.
            assertEquals(List.of(), seeded(p));             // the Glock takes no scope
            // Slot -1 with an unload type takes that attachment off rather than fitting one from
            // the inventory.
            assertEquals("ok", refit(p, -1, AttachmentType.EXTENDED_MAG));
            p.key(GLFW.GLFW_KEY_ESCAPE);
            p.game.tick(8);
            assertEquals(List.of(), seeded(p));
            // Two attachments in the grid: the unloaded mag and the scope that was never seeded.
            assertEquals(List.of("1 attachment", "1 attachment"), p.grid());
            // The gun reports tacz:empty for an attachment type that holds nothing.
            assertEquals("tacz:empty", attachment(p.gear().getSlot(GearSlot.SECONDARY_WEAPON), AttachmentType.EXTENDED_MAG));
        }
    }

    @Test
    void storageInspectWritesTheRefittedGunBackToItsStorageCell() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Keeper")) {
            p.game.setOp(p.game.local(), 4);
            TestWorld.placeZone(p.game, p.game.local());
            p.give(AK, 1);
            p.give(SCOPE, 1);
            TestWorld.openStorage(p.game);
            // The AK leaves the grid for cell (0,0) of the open storage tab, so it is inspected
            // from there.
            p.drag(p.find("ak47"), storageCell(0, 0));
            p.click(storageCell(0, 0), GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
            p.game.tick();
            assertEquals("ok", refit(p, slotOf(p, "scope_acog"), null));
            p.key(GLFW.GLFW_KEY_ESCAPE);
            p.game.tick(8);
            // Closing the refit screen returns to the gear screen in storage mode, not to the grid
            // view.
            assertTrue(((GearScreen) p.game.mc.f_91080_).isStorageMode());
            ItemStack stored = PersonalStorageManager.get(p.player()).find("big", 0, 0, 0).stack;
            assertEquals("tacz:scope_acog", attachment(stored, AttachmentType.SCOPE));
            // The grid is empty: the AK is in storage and the scope is on it.
            assertEquals(List.of(), p.grid());
        }
    }

    @Test
    void anItemTheSeedingDisplacedIsDroppedWhenThePlayerDiesMidSession() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Fallen")) {
            p.give(AK, 1);
            p.give(SCOPE, 1);
            p.openInventory();
            inspectWithApplesInSlot8(p);
            p.game.die(p.game.local(), new DamageSource("genericKill"));
            p.game.tick();
            assertEquals(5, applesOnTheGround(p), "the displaced apples are dropped, not lost");
        }
    }

    @Test
    void anItemTheSeedingDisplacedIsDroppedWhenThePlayerLeavesWithAFullGrid() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Leaver")) {
            p.give(AK, 1);
            p.give(SCOPE, 1);
            for (int i = 0; i < 4; i++) p.give("minecraft:iron_sword", 36); // the grid is full, the rest lies on the ground
            p.openInventory();
            inspectWithApplesInSlot8(p);
            // No tick follows the leave, so the apples must be dropped during the leave itself.
            p.game.leave(p.game.local());
            assertEquals(5, applesOnTheGround(p), "the displaced apples are dropped, not lost");
        }
    }

    /** Five apples land in hotbar slot 8 in the tick the AK is inspected, before the sweep takes them; the seeding borrows that slot. */
    private static void inspectWithApplesInSlot8(GearPlayer p) {
        Inventory inv = p.player().m_150109_();
        // Five apples go straight into slot 8 of the server inventory.
        inv.m_6836_(8, Game.stack("minecraft:apple", 5));
        p.click(p.find("ak47"), GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
        p.game.tick();
        // Only the scope is seeded, even with slot 8 taken by the apples.
        assertEquals(List.of("scope_acog"), seeded(p));
    }

    private static int applesOnTheGround(GearPlayer p) {
        // Sums the apples over every item entity in the level, so drops that land as separate
        // stacks still add up to five.
        return p.game.level.getAllEntities().stream().filter(ItemEntity.class::isInstance).map(e -> ((ItemEntity) e).m_32055_())
                .filter(s -> TestWorld.id(s).equals("minecraft:apple")).mapToInt(ItemStack::m_41613_).sum();
    }

    private static String refit(GearPlayer p, int slot, AttachmentType unload) {
        // The host's reply is a string; one starting with "asked" counts as success, and any other
        // reply is returned unchanged so a failing assertEquals shows it.
        String asked = p.game.refit(p.game.local(), slot, unload);
        p.game.tick(2);
        return asked.startsWith("asked") ? "ok" : asked;
    }

    /** The attachment ids in the player's vanilla inventory, sorted. */
    private static List<String> seeded(GearPlayer p) {
        List<String> out = new ArrayList<>();
        Inventory inv = p.player().m_150109_();
        // Slot 0 is skipped, so an attachment there is neither listed nor found by slotOf.
        for (int i = 1; i < 36; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() instanceof IAttachment a) out.add(a.getAttachmentId(s).m_135815_());
        }
        // A null comparator sorts the ids in natural order.
        out.sort(null);
        return out;
    }

    private static int slotOf(GearPlayer p, String attachment) {
        Inventory inv = p.player().m_150109_();
        for (int i = 1; i < 36; i++) {
            // Returns the lowest matching slot when the same attachment appears twice.
            if (inv.m_8020_(i).m_41720_() instanceof IAttachment a && a.getAttachmentId(inv.m_8020_(i)).m_135815_().equals(attachment)) return i;
        }
        throw new AssertionError("no " + attachment + " seeded");
    }

    private static String attachment(ItemStack gun, AttachmentType type) {
        // Gives the namespaced attachment id of that type, e.g. tacz:scope_acog, or tacz:empty
        // when none is fitted.
        return IGun.getIGunOrNull(gun).getAttachmentId(gun, type).toString();
    }
}
