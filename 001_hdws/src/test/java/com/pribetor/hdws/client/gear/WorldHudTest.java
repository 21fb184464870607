/*
 * Checks world interaction and the HUD through a running client and server. Helpers drop stacks
 * and place and aim the player; keys and clicks then act, and results are read from server state,
 * client data, screen text or pixel counts on rendered frames. count measures rectangles in GUI
 * units against frames drawn at two pixels per unit. The rarity test edits item_rarities.json in
 * the world's server config and waits for the change to be picked up before looking for the accent
 * colour on a gear cell and on a vanilla slot.
 */
package com.pribetor.hdws.client.gear;

import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.client.interaction.InteractionHintManager;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.PickupItemPacket;
import host.Game;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Picking up what you look at, the hint banner, marks and hit plates, the HUD, the input rules, rarity accents. */
class WorldHudTest {
    private static final String DIR = "target/world-hud-test";

    /** A stack dropped at (x, 64, z), as it lies after falling. */
    private static ItemEntity drop(Game game, String id, int count, double x, double z) {
        // Spawned at y 64, the level the other helpers stand the player on.
        ItemEntity e = new ItemEntity(game.level, x, 64, z, Game.stack(id, count));
        game.level.m_7967_(e);
        // One tick adds the entity to the world before the caller uses it.
        game.tick();
        return e;
    }

    /** The player stands at (x, 64, z) and looks at a point. */
    private static void stand(GearPlayer p, double x, double z, double lx, double ly, double lz) {
        p.game.moveTo(p.game.local(), x, 64, z);
        p.game.lookAt(p.game.local(), lx, ly, lz);
        p.game.tick();
    }

    /** Pixels of exactly this colour inside a rectangle of GUI units (a pixel is half a unit). */
    private static int count(BufferedImage img, int argb, int x0, int y0, int x1, int y1) {
        int n = 0;
        // GUI units are doubled into pixels, with the upper bounds excluded: the rectangle (405,
        // 448) to (555, 486) scans pixels 810 to 1109 across and 896 to 971 down.
        for (int x = x0 * 2; x < x1 * 2; x++) for (int y = y0 * 2; y < y1 * 2; y++) if (img.getRGB(x, y) == argb) n++;
        return n;
    }

    private static int count(BufferedImage img, int argb) {
        // Halving the image size turns it back into GUI units, so this scans the whole frame.
        return count(img, argb, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
    }

    @Test
    void thePickupKeyMovesTheStackLookedAtIntoTheGridOnlyWithinReach() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Picker")) {
            ItemEntity bread = drop(p.game, "minecraft:bread", 2, 0.5, 0.5);
            ItemEntity apples = drop(p.game, "minecraft:apple", 5, 0.5, 3.5);
            // From 5 blocks the key does nothing, and the server refuses a request for that stack as well.
            stand(p, 0.5, -1.5, 0.5, 64.2, 3.5);
            p.key(GLFW.GLFW_KEY_F);
            // The packet is sent directly, skipping the client's check, so that the server's own
            // reach check is tested.
            ModNetwork.CHANNEL.sendToServer(new PickupItemPacket(apples.m_20148_()));
            p.game.tick(2);
            // The apple entity is still in the world: neither the key nor the packet took it.
            assertTrue(apples.m_6084_());

            // From z 1.5 the apples are two blocks away, within reach.
            stand(p, 0.5, 1.5, 0.5, 64.2, 3.5);
            p.key(GLFW.GLFW_KEY_F);
            p.game.tick();
            assertFalse(apples.m_6084_());
            // grid lists each stack as count then path.
            assertEquals(List.of("5 apple"), p.grid());
            // The player stood on the bread for a few ticks: vanilla's pickup is off.
            assertTrue(bread.m_6084_());
        }
    }

    @Test
    void theBannerNamesTheItemAndTheKeyAndIsDrawnOnce() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Viewer")) {
            drop(p.game, "minecraft:apple", 5, 0.5, 3.5);
            stand(p, 0.5, 1.5, 0.5, 64.2, 3.5);
            // Resolves what the player looks at, the same target the banner is built from.
            InteractionHintManager.Target hint = InteractionHintManager.resolveTarget();
            assertEquals(List.of("Apple", "F", "Pick up"), List.of(hint.title().getString(),
                    hint.key().m_90863_().getString(), hint.action().getString()));
            // A second banner, even drawn over the first, would show its words twice.
            assertEquals(1, Collections.frequency(p.text(), "Pick up"));
        }
    }

    @Test
    void aHitPlayerShowsHisPlateAndAMarkedOneTakesItsPlace() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Hunter")) {
            Game.Session bob = p.game.join("Bob", false), cat = p.game.join("Cat", false);
            p.game.moveTo(bob, 0.5, 64, 2.5);
            p.game.moveTo(cat, 4.5, 64, 6.5);
            // Bob stands two blocks ahead; the player aims at height 65 on him, and the click is
            // at the centre of the 960x540 GUI.
            stand(p, 0.5, 0.5, 0.5, 65, 2.5);
            p.click(new int[] {480, 270});
            p.game.tick();
            assertEquals(19f, bob.player.m_21223_());
            AbstractClientPlayer plate = PlayerMarkerData.resolvePlateTarget();
            assertEquals(List.of("Bob", 19f), List.of(plate.m_7755_().getString(), plate.m_21223_()));
            // Looks for the plate colour in the bottom-centre rectangle where the plate is drawn.
            assertTrue(count(p.game.frame(), 0xFF54E854, 405, 448, 555, 486) > 0);

            // TAB with nobody in the aim marks nobody.
            stand(p, 0.5, 0.5, 0.5, 70, -5);
            p.key(GLFW.GLFW_KEY_TAB);
            assertEquals("Bob", PlayerMarkerData.resolvePlateTarget().m_7755_().getString());
            // Aim moves onto Cat, four blocks across and six ahead.
            stand(p, 0.5, 0.5, 4.5, 65, 6.5);
            AbstractClientPlayer catSeen = (AbstractClientPlayer) p.game.clientLevel.m_6815_(cat.player.m_19879_());
            assertTrue(PlayerMarkerData.isAimed(catSeen.m_20148_()));
            p.key(GLFW.GLFW_KEY_TAB);
            // Cat walks out of the aim; the mark keeps his plate in place of Bob's.
            p.game.moveTo(cat, 9.5, 64, 14.5);
            p.game.tick();
            assertSame(catSeen, PlayerMarkerData.resolvePlateTarget());
            // Vanilla's name tag on another player is hidden (the aimed one gets the mod's tag).
            List<Event.Result> results = new ArrayList<>();
            // The anonymous subclass records each result set on the event, so the check sees every
            // decision made, not only the last one.
            Game.post(new RenderNameTagEvent(catSeen) {
                @Override
                public void setResult(Event.Result value) {
                    results.add(value);
                }
            });
            assertEquals(List.of(Event.Result.DENY), results);
        }
    }

    @Test
    void theHudShowsTheModsBarsAndPanelsInsteadOfVanillas() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Watcher")) {
            p.game.setOp(p.game.local(), 4);
            // A zone storage block placed near the player makes the zone banner appear.
            p.game.place(p.game.local(), BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation("hdws:zone_storage")), new BlockPos(-3, 64, -3));
            stand(p, -2.5, -1.5, 0, 64, 10);
            p.give("minecraft:apple", 5);
            p.give("tacz:ammo{AmmoId:\"tacz:9mm\"}", 40);
            p.give(TestWorld.GLOCK, 1);
            p.openInventory();
            p.click(cell(3, 0), GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            p.key(GLFW.GLFW_KEY_ESCAPE);
            // Taken right after Escape, while the equip started by the shift-click is still
            // cooling down.
            BufferedImage cooling = p.game.frame();
            assertTrue(count(cooling, 0xFF22D3EE) > 0, "the equip cooldown bar");
            p.game.tick(12);
            BufferedImage hud = p.game.frame();
            assertTrue(count(hud, 0xFF00C853) > 0, "the zone banner");
            assertTrue(count(hud, 0xFFC8A165) > 0, "the ammo panel's fire mode bullets");
            assertTrue(count(hud, 0xFF6FCF6F) > 0, "the HP block's strip");
            // Vanilla's hotbar, hearts and food would stand at the bottom centre: nothing is drawn there.
            assertEquals(0, 364 * 78 - count(hud, 0xFF000000, 389, 501, 571, 540));
        }
    }

    @Test
    void movementGoesOnInTheGearScreenButNotWhileTypingAndTheWheelAndSwapKeyDoNothing() {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Walker")) {
            // The player faces along +z, so W walks towards larger z.
            stand(p, 0.5, 0.5, 0.5, 65.6, 10);
            p.openInventory();
            p.game.key(GLFW.GLFW_KEY_W, true);
            p.game.tick(10);
            p.game.key(GLFW.GLFW_KEY_W, false);
            p.game.tick();
            double z = p.player().m_20189_();
            // Starting at z 0.5, ten ticks of W move the player past z 2.5 with the gear screen
            // open.
            assertTrue(z > 2.5, "walked to z " + z);

            p.key(GLFW.GLFW_KEY_ESCAPE);
            p.game.setGameMode(p.game.local(), GameType.CREATIVE);
            p.game.tick();
            p.openInventory();
            // From here keys count as typing: W must not move the player and E must not close the
            // gear screen.
            p.click(new int[] {495, 460});
            p.click(new int[] {293, 82});
            p.game.key(GLFW.GLFW_KEY_W, true);
            p.game.tick(10);
            p.game.key(GLFW.GLFW_KEY_W, false);
            p.key(GLFW.GLFW_KEY_E);
            p.game.tick();
            assertEquals(z, p.player().m_20189_());
            assertInstanceOf(GearScreen.class, p.game.mc.f_91080_);

            p.key(GLFW.GLFW_KEY_ESCAPE);
            // Two Escapes are needed here before no screen is open.
            p.key(GLFW.GLFW_KEY_ESCAPE);
            assertNull(p.game.mc.f_91080_);
            p.game.scroll(-1);
            // Scrolling in the world leaves the selected hotbar slot at 0.
            assertEquals(0, p.game.mc.f_91074_.m_150109_().f_35977_);
            p.key(GLFW.GLFW_KEY_F);
            assertFalse(p.game.mc.f_91066_.f_92093_.m_90859_(), "a queued swap-hands press");
        }
    }

    @Test
    void aRarityInItemRaritiesJsonShowsItsAccentOnGearCellsAndContainerSlots() throws IOException {
        try (GearPlayer p = GearPlayer.fresh(DIR, "Collector")) {
            int legendary = 0xFFF0A030;
            p.give("minecraft:apple", 5);
            p.openInventory();
            // Before the edit no pixel has the legendary colour.
            assertEquals(0, count(p.game.frame(), legendary));
            p.key(GLFW.GLFW_KEY_ESCAPE);
            Path file = Path.of(DIR, "saves/world/serverconfig/hdws/item_rarities.json");
            // Inserts the apple entry right after the first brace, at the start of the JSON
            // object.
            Files.writeString(file, Files.readString(file).replaceFirst("\\{", "{\"minecraft:apple\": \"LEGENDARY\","));
            // Forty ticks pass for the edited file to be read.
            p.game.tick(40);
            p.openInventory();
            // The rectangle (509, 49) to (551, 91) is grid cell (0,0): centre (530, 70), 42 units
            // wide.
            assertTrue(count(p.game.frame(), legendary, 509, 49, 551, 91) > 0, "the accent on the apple's cell");
            p.key(GLFW.GLFW_KEY_ESCAPE);

            p.game.setOp(p.game.local(), 4);
            p.game.chat(p.game.local(), "/hdws openvanillamenu");
            // Apples are put into vanilla slot 9 after the command has opened the vanilla menu;
            // two ticks follow before the frame is checked.
            p.player().m_150109_().m_6836_(9, Game.stack("minecraft:apple", 3));
            p.game.tick(2);
            assertTrue(count(p.game.frame(), legendary) > 0, "the accent on the vanilla slot");
        }
    }
}
