/*
 * Drives a whole game through Game and TestWorld to check loot bags from end to end. A survival
 * death moves the cursor, grid and gear items into a LootBagEntity that a world restart still
 * holds. Another player opens that bag with the loot bag key and takes from it by drag,
 * shift-click or the take-all button. A full grid refuses the take, and a creative or
 * keepInventory death adds no bag. dieWithLoot and openAsBob build the shared scene, and bags
 * reads back what the server level holds, sorted within each bag.
 */
package com.pribetor.hdws.gear.lootbag;

import static com.pribetor.hdws.TestWorld.click;
import static com.pribetor.hdws.TestWorld.drag;
import static com.pribetor.hdws.TestWorld.field;
import static com.pribetor.hdws.TestWorld.gear;
import static com.pribetor.hdws.TestWorld.grid;
import static com.pribetor.hdws.TestWorld.id;
import static com.pribetor.hdws.TestWorld.tap;
import static com.pribetor.hdws.client.gear.GearPlayer.CHEST;
import static com.pribetor.hdws.client.gear.GearPlayer.MAIN;
import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.gear.ModKeyBinds;
import com.pribetor.hdws.client.gear.lootbag.ClientLootBagData;
import com.pribetor.hdws.client.gear.screen.lootbag.LootBagPanel;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** A death packs everything into loot bags, another player opens one with the key and takes from it. */
class LootBagTest {
    private static final String DIR = "target/loot-bag-test";
    // GUI points of the gear screen: the first grid cell, the bag's first cell (where dieWithLoot's apples lie),
    // the take-all button.
    private static final int[] GRID = cell(0, 0), BAG_APPLES = {148, 86}, TAKE_ALL = {294, 459};

    @BeforeEach
    void newWorld() {
        // Runs before every test, so each test begins with a new world rather than one still
        // holding bags from the test before.
        TestWorld.fresh(DIR);
    }

    @Test
    void deathPacksCursorInventoryAndGearIntoABagSavedWithTheWorld() {
        // The single bag's expected contents, in the sorted "id xcount" form that bags produces.
        // It includes the two items moved into gear and the diamond put on the cursor, which was
        // never in the grid.
        List<String> all = List.of("minecraft:apple x5", "minecraft:bread x3", "minecraft:diamond x1",
                "minecraft:iron_chestplate x1", "minecraft:iron_sword x1", "minecraft:stick x7");
        try (Game game = Game.start("Player")) {
            Game.Session p = game.local();
            // The asserts below show the sword lands in the first grid cell and the chestplate in
            // cell 1,0, which the two drags rely on.
            give(game, p, "minecraft:iron_sword 1", "minecraft:iron_chestplate 1", "minecraft:apple 5", "minecraft:bread 3", "minecraft:stick 7");
            TestWorld.openInventory(game);
            // Moving the sword and chestplate into gear slots makes the bag collect worn gear as
            // well as grid items.
            drag(game, GRID, MAIN);
            drag(game, cell(1, 0), CHEST);
            // Closes the gear screen, so the cursor stack and the death come with no screen open.
            tap(game, GLFW.GLFW_KEY_ESCAPE);
            assertEquals("minecraft:iron_sword", id(gear(p.player).getSlot(GearSlot.MAIN_WEAPON)));
            assertEquals("minecraft:iron_chestplate", id(gear(p.player).getSlot(GearSlot.CHESTPLATE)));
            // What a vanilla container screen leaves on the cursor.
            p.player.f_36096_.m_142503_(Game.stack("minecraft:diamond", 1));
            game.die(p, new DamageSource("genericKill"));
            game.tick();
            // Wrapping in List.of checks both that exactly one bag exists and what it holds.
            assertEquals(List.of(all), bags(game));
            assertEquals("Player", bags(game, 0).getOwnerName());
            assertEquals(64.02, bags(game, 0).m_20186_(), 1e-9);
            // Nothing stays in the dead player's grid: every item went into the bag.
            assertTrue(gear(p.player).getGrid().getItems().isEmpty());
            assertEquals(List.of(), game.errors());
        }
        // A second start on the same world must find the same bag, so the bag and its contents
        // were saved, not only held in memory.
        try (Game game = Game.start("Player")) {
            assertEquals(List.of(all), bags(game));
        }
    }

    @Test
    void theLootBagKeyOpensTheBagLookedAtForAnotherPlayer() {
        try (Game game = Game.start("Player")) {
            dieWithLoot(game);
            openAsBob(game);
            // The key opened a GearScreen, and the client's loot bag data points at the server's
            // bag by entity id, with its two stacks (apples and sticks).
            assertInstanceOf(GearScreen.class, game.mc.f_91080_);
            assertEquals(bags(game, 0).m_19879_(), ClientLootBagData.entityId);
            assertEquals(2, ClientLootBagData.entries.size());
            assertEquals(List.of(), game.errors());
        }
    }

    @Test
    void takingByDragAndTakeAllEmptiesTheBagIntoTheGridAndRemovesIt() {
        try (Game game = Game.start("Player")) {
            dieWithLoot(game);
            Game.Session bob = openAsBob(game);
            // Dragging the apples out leaves only the sticks in the bag and puts them in Bob's
            // grid; grid reports "count name" strings, unlike bags.
            drag(game, BAG_APPLES, GRID);
            assertEquals(List.of(List.of("minecraft:stick x7")), bags(game));
            assertEquals(List.of("5 apple"), grid(bob.player));
            // Take-all moves the sticks too. The bag entity then disappears from the level, and
            // the screen closes.
            click(game, TAKE_ALL);
            assertEquals(List.of(), bags(game));
            assertNull(game.mc.f_91080_);
            assertEquals(List.of("5 apple", "7 stick"), grid(bob.player));
            assertEquals(List.of(), game.errors());
        }
    }

    @Test
    void aFullGridRefusesTheTakeAndCreativeOrKeepInventoryDeathsLeaveNoBag() throws ReflectiveOperationException {
        try (Game game = Game.start("Player")) {
            Game.Session p = game.local();
            dieWithLoot(game);
            // Bob joins first and gets twenty chestplates to leave no room for the apples, as the
            // refused take below needs. openAsBob then finds this Bob instead of joining a new
            // one.
            Game.Session bob = game.join("Bob", false);
            give(game, bob, "minecraft:iron_chestplate 20");
            openAsBob(game);
            List<String> full = grid(bob.player);
            // Shift-click on the bag's apples. With no room, the panel marks cell 0,0 as blocked,
            // and neither the bag nor Bob's grid changes.
            click(game, BAG_APPLES, 0, true);
            // field reads a named field of the panel, and its checked reflective exception is why
            // this test declares throws ReflectiveOperationException.
            LootBagPanel panel = field(game.mc.f_91080_, "lootBagPanel");
            assertEquals(List.of(0, 0), List.of(field(panel, "blockedX"), field(panel, "blockedY")));
            List<List<String>> bag = List.of(List.of("minecraft:apple x5", "minecraft:stick x7"));
            assertEquals(bag, bags(game));
            assertEquals(full, grid(bob.player));

            // A creative death keeps the diamond in the player's grid and adds no bag; the bag
            // list stays the single earlier bag.
            game.setGameMode(p, GameType.CREATIVE);
            give(game, p, "minecraft:diamond 1");
            game.die(p, new DamageSource("genericKill"));
            game.tick();
            assertEquals(List.of("1 diamond"), grid(p.player));
            game.respawn(p);
            game.setGameMode(p, GameType.SURVIVAL);
            // Op level 2 lets the /gamerule chat command run. The survival death with
            // keepInventory on must also leave the bag list unchanged.
            game.setOp(p, 2);
            game.chat(p, "/gamerule keepInventory true");
            game.die(p, new DamageSource("genericKill"));
            game.tick();
            assertEquals(bag, bags(game));
            assertEquals(List.of(), game.errors());
        }
    }

    // ---- a player at the game ----

    /** The player at the client dies with apples and sticks in the grid, and respawns. */
    private static void dieWithLoot(Game game) {
        give(game, game.local(), "minecraft:apple 5", "minecraft:stick 7");
        game.die(game.local(), new DamageSource("genericKill"));
        game.respawn(game.local());
        game.tick();
    }

    /** Bob joins, the client becomes his, he looks at the bag two blocks away and presses the loot bag key. */
    private static Game.Session openAsBob(Game game) {
        // Reuses Bob if he already joined, as in the full-grid test, so that Bob, with his filled
        // grid, is the one who opens the bag.
        Game.Session bob = game.sessions().stream().filter(s -> s.player.m_36316_().getName().equals("Bob")).findFirst()
                .orElseGet(() -> game.join("Bob", false));
        // Bob stands at x 2.5 and looks back at x 0.5, z 0.5, just above 64: two blocks along x
        // from the point he faces.
        game.moveTo(bob, 2.5, 64, 0.5);
        // The client must be Bob's before he looks and presses the key, so the press comes from
        // Bob and not from the dead player.
        game.switchTo(bob);
        game.lookAt(bob, 0.5, 64.1, 0.5);
        game.tick();
        // Presses whatever key the loot bag mapping is bound to, read from the binding rather than
        // a fixed GLFW code.
        tap(game, ModKeyBinds.OPEN_LOOT_BAG_KEY.getKey().m_84873_());
        game.tick();
        return bob;
    }

    private static void give(Game game, Game.Session s, String... stacks) {
        // Each entry is "id count" split on one space, e.g. "minecraft:apple 5" gives the id and
        // 5. A missing count makes the index or the parse throw.
        for (String st : stacks) TestWorld.give(game, s, st.split(" ")[0], Integer.parseInt(st.split(" ")[1]));
    }

    // ---- what is where ----

    /** The server's loot bags, each as its sorted "id xcount" list. */
    private static List<List<String>> bags(Game game) {
        List<List<String>> out = new ArrayList<>();
        for (Entity e : game.level.getAllEntities()) {
            // One list per LootBagEntity. Entries become "id xcount" strings and are sorted, so
            // the order inside a bag never matters; the order of bags follows the level's
            // iteration.
            if (e instanceof LootBagEntity bag) out.add(bag.getEntries().stream().map(en -> id(en.stack) + " x" + en.stack.m_41613_()).sorted().toList());
        }
        return out;
    }

    private static LootBagEntity bags(Game game, int i) {
        // i counts loot bags only, in the level's iteration order. get throws if the level holds
        // fewer than i+1 bags.
        return game.level.getAllEntities().stream().filter(LootBagEntity.class::isInstance).map(LootBagEntity.class::cast).toList().get(i);
    }
}
