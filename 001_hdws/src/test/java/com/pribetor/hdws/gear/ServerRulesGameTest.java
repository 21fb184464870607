/*
 * Runs a whole game through host.Game on a fresh world to check the server-side gear rules end to
 * end: gear kept across logout, creative death, respawn and a server restart, the per-tick
 * handling of the vanilla inventory, and the food and health rules. Each test calls
 * TestWorld.fresh on its own directory before Game.start, acts through Game, advances time with
 * tick, and reads the server player or the client player game.mc.f_91074_ through TestWorld.gear
 * and grid. The lifecycle test starts a second Game on the same directory, so its last checks
 * depend on what the first session saved.
 */
package com.pribetor.hdws.gear;

import static com.pribetor.hdws.TestWorld.GLOCK;
import static com.pribetor.hdws.TestWorld.gear;
import static com.pribetor.hdws.TestWorld.grid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.config.HealthRegenConfig;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.MoveGearItemPacket.Location;
import host.Game;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** The gear capability's lifecycle, the per-tick rules, no hunger and the health regeneration. */
class ServerRulesGameTest {
    /** Shift-clicks the pistol in the grid into its gear slot, as GearClickController sends it. */
    private static void equipGlock(Game game) {
        // Finds the first grid stack whose tag names the Glock, sends a move from its cell to
        // AUTO_EQUIP, then ticks once so the server handles the packet.
        GridStack gun = gear(game.mc.f_91074_).getGrid().getItems().stream().filter(s -> isGlock(s.getStack())).findFirst().orElseThrow();
        ModNetwork.CHANNEL.sendToServer(new MoveGearItemPacket(Location.GRID, gun.getX(), gun.getY(), Location.AUTO_EQUIP, 0, 0, 0));
        game.tick();
    }

    private static boolean isGlock(ItemStack stack) {
        // A gun is told apart by the GunId string in its tag; a stack without a tag never matches.
        return stack.m_41783_() != null && "tacz:glock_17".equals(stack.m_41783_().m_128461_("GunId"));
    }

    /**
     * Expected lifecycle grid: the 45 rounds split into stacks of 30 and 15, while neither the
     * helmet nor the equipped pistol is in the grid.
     */
    private static final List<String> GRID = List.of("5 apple", "30 ammo", "15 ammo");

    @Test
    void gearSurvivesLogoutCreativeDeathRespawnAndRestart() {
        TestWorld.fresh("target/server-rules-test/lifecycle");
        try (Game game = Game.start("Player")) {
            game.give(game.local(), Game.stack("minecraft:apple", 5));
            game.give(game.local(), Game.stack("tacz:ammo{AmmoId:\"tacz:12g\"}", 45));
            game.give(game.local(), Game.stack(GLOCK, 1));
            game.local().player.m_150109_().m_6836_(39, Game.stack("minecraft:iron_helmet", 1));
            game.tick();
            equipGlock(game);
            // Twelve ticks let the equip cooldown run out, as the tick test shows, so the pistol
            // is in the hand before logout.
            game.tick(12);

            game.leave(game.local());
            game.join("Player", true);
            game.tick();
            assertEquals(GRID, grid(game.mc.f_91074_), "synced to the client on login");

            game.setGameMode(game.local(), GameType.CREATIVE);
            // The player dies in creative mode and respawns after 30 ticks; the checks below show
            // the grid, the active weapon, the hand and the mirrored rounds all come back.
            game.die(game.local(), new DamageSource("genericKill"));
            game.tick(30);
            game.respawn(game.local());
            game.tick();
            ServerPlayer p = game.local().player;
            assertEquals(GRID, grid(p), "cloned, and the worn helmet is not copied into the grid");
            assertTrue(isGlock(gear(p).getSlot(GearSlot.SECONDARY_WEAPON)), "the active weapon outlives the death");
            assertTrue(isGlock(p.m_150109_().m_8020_(0)), "and is back in the hand");
            assertEquals(15, p.m_150109_().m_8020_(10).m_41613_(), "the rounds are mirrored again");
        }
        // A second Game on the same world directory reads back what the first saved: the grid, the
        // helmet in its gear slot and, on the client, the pistol.
        try (Game game = Game.start("Player")) {
            ServerPlayer p = game.local().player;
            assertEquals(GRID, grid(p));
            assertEquals("minecraft:iron_helmet", gear(p).getSlot(GearSlot.HELMET).m_41720_().toString());
            assertTrue(isGlock(gear(game.mc.f_91074_).getSlot(GearSlot.SECONDARY_WEAPON)));
            assertEquals(List.of(), game.errors());
        }
    }

    @Test
    void eachTickSweepsStrayItemsPinsTheHandAndMirrorsAmmo() {
        TestWorld.fresh("target/server-rules-test/tick");
        try (Game game = Game.start("Player")) {
            ServerPlayer p = game.local().player;
            Inventory inv = p.m_150109_();
            // Stacks are put straight into inventory slots and the selected slot moved off 0, so
            // the next tick must sweep them into the grid and reset the selection.
            inv.m_6836_(3, Game.stack("minecraft:apple", 5));
            inv.m_6836_(40, Game.stack("minecraft:stick", 2));
            inv.f_35977_ = 4;
            game.give(game.local(), Game.stack("tacz:ammo{AmmoId:\"tacz:9mm\"}", 40));
            game.give(game.local(), Game.stack(GLOCK, 1));
            game.tick();
            assertEquals(List.of("2 stick", "40 ammo", "1 modern_kinetic_gun", "5 apple"), grid(p), "offhand first, then the slots");
            assertEquals(0, inv.f_35977_, "the hand is pinned to slot 0");
            // Ammo put into slot 40 after the sweep is checked later to stay there.
            inv.m_6836_(40, Game.stack("tacz:ammo{AmmoId:\"tacz:9mm\"}", 10));

            equipGlock(game);
            // equipGlock ticks once, so the cooldown is already running and the hand is still
            // empty.
            assertTrue(gear(p).slotCooldowns[2] > 0, "an equip cooldown");
            assertTrue(inv.m_8020_(0).m_41619_());
            game.tick(12);
            assertEquals(0, gear(p).slotCooldowns[2]);
            assertTrue(isGlock(inv.m_8020_(0)), "in the hand once the cooldown ran out");
            assertEquals(40, inv.m_8020_(9).m_41613_(), "the grid's rounds are mirrored into slot 9");
            assertEquals(10, inv.m_8020_(40).m_41613_(), "ammo may stay in the offhand");

            // give shrinks each stack by what it handed over, so given counts every sword that
            // left the stacks; each must end as a one-sword grid stack or on the ground.
            int given = 0;
            for (int i = 0; i < 3; i++) {
                ItemStack swords = Game.stack("minecraft:iron_sword", 36);
                game.give(game.local(), swords);
                given += 36 - swords.m_41613_();
                game.tick();
            }
            int swordsInGrid = (int) grid(p).stream().filter("1 iron_sword"::equals).count();
            int onGround = game.level.getAllEntities().stream().filter(ItemEntity.class::isInstance).mapToInt(e -> ((ItemEntity) e).m_32055_().m_41613_()).sum();
            assertTrue(onGround > 0, "what the full grid cannot take is dropped");
            assertEquals(given, swordsInGrid + onGround);
            assertEquals(List.of(), game.errors());
        }
    }

    @Test
    void foodStaysFullAndAHurtPlayerRegainsTheConfiguredPercentEachSecond() {
        TestWorld.fresh("target/server-rules-test/regen");
        try (Game game = Game.start("Player")) {
            ServerPlayer p = game.local().player;
            // Food level and saturation are lowered before the hit; after the ticks they read 20
            // and 5.
            p.m_36324_().m_38705_(3);
            p.m_36324_().m_38717_(0f);
            game.hurt(game.local(), new DamageSource("generic"), 10f);
            game.tick(100);
            // 100 ticks are five seconds, each restoring PERCENT_PER_SECOND percent of 20 health,
            // so the 10 left after the hit becomes 10 + 5 * perSecond.
            float perSecond = 20f * HealthRegenConfig.PERCENT_PER_SECOND.get().floatValue() / 100f;
            assertEquals(10f + 5 * perSecond, p.m_21223_(), 1e-4f);
            assertEquals(20, p.m_36324_().getFoodLevel());
            assertEquals(5f, p.m_36324_().getSaturationLevel());
        }
    }
}
