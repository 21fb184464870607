package com.pribetor.hdws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pribetor.hdws.client.gear.GearScreen;
import host.Game;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Boots the mod through the host and opens the gear screen with the inventory key. */
class HostStartTest {
    @Test
    void inventoryKeyOpensTheGearScreen() {
        System.setProperty("hdws.gameDir", "target/host-start-test");
        try (Game game = Game.start("Player")) {
            assertNull(game.mc.f_91080_);
            int inventoryKey = game.mc.f_91066_.f_92092_.getKey().m_84873_();
            game.key(inventoryKey, true);
            game.key(inventoryKey, false);
            game.tick();
            assertInstanceOf(GearScreen.class, game.mc.f_91080_);
            assertEquals(List.of(), game.errors());
        }
    }
}
