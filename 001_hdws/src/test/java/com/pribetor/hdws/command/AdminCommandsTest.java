/*
 * Drives the /hdws operator commands in a running game. In setup the Admin session is given
 * operator level 4 and types commands in chat about the local Player; each test then checks the
 * command's return value, the last chat reply and the tab data on the server and on the client.
 * Giving and taking contributions or single tabs changes the unlocked tabs, and the client copy
 * only follows after a tick. The openvanillamenu tests check that the gear grid leaves the
 * inventory alone only while that session lasts: until the inventory is left, permission is lost
 * or the player logs out.
 */
package com.pribetor.hdws.command;

import static com.pribetor.hdws.TestWorld.AK;
import static com.pribetor.hdws.TestWorld.click;
import static com.pribetor.hdws.TestWorld.drag;
import static com.pribetor.hdws.TestWorld.gear;
import static com.pribetor.hdws.TestWorld.give;
import static com.pribetor.hdws.TestWorld.grid;
import static com.pribetor.hdws.TestWorld.last;
import static com.pribetor.hdws.TestWorld.tap;
import static com.pribetor.hdws.client.gear.GearPlayer.STORAGE_TAB_2;
import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static com.pribetor.hdws.client.gear.GearPlayer.storageCell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageManager;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.gui.GunRefitScreen;
import host.Game;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The /hdws commands, run in chat by the operator "Admin" about "Player", who is at the client. */
class AdminCommandsTest {
    private Game game;
    private Game.Session admin;

    @BeforeEach
    void start() {
        // A fresh game folder under target keeps worlds and configs from earlier runs out of each
        // test.
        TestWorld.fresh("target/admin-commands-test");
        game = Game.start("Player");
        // A second player, so commands come from someone other than the player they act on.
        admin = game.join("Admin", false);
        // Player stays without an operator level unless a test grants one, and the refused cases
        // rely on that.
        game.setOp(admin, 4);
    }

    @AfterEach
    void stop() {
        // The guard stops teardown from closing a game when Game.current() reports none.
        if (Game.current() != null) game.close();
    }

    @Test
    void giveAndTakeChangeTheTabsAndTheOpenStorageFollows() {
        openStorageInAZone();
        // The return value is the count the command reports: Player starts with 1 tab, so giving 2
        // opens 3 of 13.
        assertEquals(2, admin("/hdws Player give contribution 2"));
        assertEquals("Player: добавлено 2; открыто 3/13", last(admin.player.getMessages()));
        // One tick lets the new tab count reach the client before its copy is read.
        game.tick();
        assertEquals(3, ClientPersonalStorageData.unlocked());
        assertEquals(1, admin("/hdws Player take contribution 1"));
        assertEquals("Player: забрано 1; открыто 2/13", last(admin.player.getMessages()));
        // A single tab given by number sets one bit: tab 5 is checked at the client as index 4.
        assertEquals(1, admin("/hdws Player give tab 5"));
        assertEquals("Вкладка 5 выдана Player.", last(admin.player.getMessages()));
        game.tick();
        // 0b10011 is bits 0, 1 and 4, the two tabs left after the take plus tab 5, so the unlocked
        // tabs need not be contiguous.
        assertEquals(0b10011, data().unlockedMask());
        assertTrue(ClientPersonalStorageData.isUnlocked(4));
        assertEquals(List.of(), game.errors());
    }

    @Test
    void refusedCommandsChangeNothing() {
        // With only the starting tab open, the take is refused, and a refused command returns 0.
        assertEquals(0, admin("/hdws Player take contribution"));
        assertEquals("Нельзя забрать последнюю вкладку.", last(admin.player.getMessages()));
        // Only 13 tabs exist, so tab 14 is out of range.
        assertEquals(0, admin("/hdws Player give tab 14"));
        assertEquals(0, admin("/hdws Nobody give contribution 2"));
        // Player has no operator level here, so the same command is refused when Player sends it.
        assertEquals(0, game.chat(game.local(), "/hdws Player give contribution 2"), "Player is no operator");
        assertEquals(0, game.chat(game.local(), "/hdws openvanillamenu"));
        // After every refusal Player still has just the starting tab.
        assertEquals(1, data().unlockedTabs());
        assertFalse(game.mc.f_91080_ instanceof InventoryScreen);
    }

    /** RefitSessionManager.beforeStorageAccessRevoked: the edited gun is written back while its tab still takes it. */
    @Test
    void takingTheTabOfAnInspectedStorageGunWritesTheGunBackFirst() {
        give(game, game.local(), AK, 1);
        openStorageInAZone();
        admin("/hdws Player give tab 2");
        game.tick();
        click(game, STORAGE_TAB_2);
        drag(game, cell(0, 0), storageCell(0, 0));              // the rifle from the grid onto tab 2
        // The refit screen only comes up after a few ticks.
        click(game, storageCell(0, 0), 1, true);                // shift + right click: inspect
        game.tick(3);
        assertInstanceOf(GunRefitScreen.class, game.mc.f_91080_);
        ServerPlayer p = game.local().player;
        // Player is made an operator only so that the next refusal comes from the open inspect and
        // not from a missing permission.
        game.setOp(game.local(), 4);
        assertEquals(0, game.chat(game.local(), "/hdws openvanillamenu"), "no vanilla inventory during an inspect");
        ItemStack hand = p.m_150109_().m_8020_(0);
        // The scope is put on the inspected copy in the hand, so the assertions below can see
        // whether the write-back reached storage.
        IGun.getIGunOrNull(hand).installAttachment(hand, Game.stack("tacz:attachment{AttachmentId:\"tacz:scope_acog\"}", 1));

        // Taking tab 2 must first write the hand copy back into its storage cell, while the tab
        // still accepts it, and only then end the inspect.
        assertEquals(1, admin("/hdws Player take tab 2"));
        PersonalStorageData.StoredItem stored = data().find("big", 1, 0, 0);
        assertEquals("tacz:scope_acog", IGun.getIGunOrNull(stored.stack).getAttachmentId(stored.stack, AttachmentType.SCOPE).toString());
        assertFalse(gear(p).refitInspectActive);
        assertTrue(p.m_150109_().m_8020_(0).m_41619_(), "the inspected copy left the hand");
    }

    @Test
    void openVanillaMenuLiftsTheGearRulesUntilTheInventoryIsLeft() {
        game.setOp(game.local(), 4);
        assertEquals(1, game.chat(game.local(), "/hdws openvanillamenu"));
        game.tick();
        assertInstanceOf(InventoryScreen.class, game.mc.f_91080_);
        // Three apples given while the session is open are not swept into the grid.
        giveApples();
        assertEquals(3, game.local().player.m_150109_().m_8020_(0).m_41613_(), "not swept while the session is open");

        tap(game, GLFW.GLFW_KEY_ESCAPE);                        // ClientVanillaMenuAccess -> VanillaMenuAccessPacket(false)
        game.tick();
        // With the session over, the apples are moved into the grid.
        assertEquals(List.of("3 apple"), grid(game.local().player));
        assertTrue(game.local().player.m_150109_().m_8020_(0).m_41619_());
    }

    @Test
    void theSessionEndsOnLossOfPermissionAndOnLogout() {
        game.setOp(game.local(), 4);
        game.chat(game.local(), "/hdws openvanillamenu");
        // Dropping to level 0 ends the session on the next tick.
        game.setOp(game.local(), 0);
        game.tick();
        assertInstanceOf(GearScreen.class, game.mc.f_91080_, "the vanilla inventory gives way to the gear screen");
        game.setOp(game.local(), 4);
        giveApples();
        // Getting the operator level back does not bring the session back, so the new apples are
        // swept at once.
        assertEquals(List.of("3 apple"), grid(game.local().player), "op again, but the session is gone");

        game.chat(game.local(), "/hdws openvanillamenu");
        game.leave(game.local());
        game.join("Player", true);
        giveApples();
        // The rejoined player's grid still holds the first 3 apples, so the next 3 merge with them
        // into 6.
        assertEquals(List.of("6 apple"), grid(game.local().player));
        assertEquals(List.of(), game.errors());
    }

    // ---- as the players do it ----

    private int admin(String command) {
        return game.chat(admin, command);
    }

    private void openStorageInAZone() {
        TestWorld.placeZone(game, admin);
        TestWorld.openStorage(game);
        // Later steps rely on the gear screen being open in storage mode.
        assertTrue(assertInstanceOf(GearScreen.class, game.mc.f_91080_).isStorageMode());
    }

    private void giveApples() {
        give(game, game.local(), "minecraft:apple", 3);
    }

    private PersonalStorageData data() {
        // Reads the server-side data, so the assertions check the server and not the client copy.
        return PersonalStorageManager.get(game.local().player);
    }
}
