package com.pribetor.hdws.config;

import static com.pribetor.hdws.TestWorld.gear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pribetor.hdws.TestWorld;
import host.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Job 52: the world's JSON configs, seeded and migrated at the start, reloaded by the watcher while the game runs. */
class ServerConfigsGameTest {
    @Test
    void theFolderIsSeededAndAnEditedGridWidthReachesTheClientWhileBrokenJsonIsRefused() throws IOException {
        Path dir = TestWorld.fresh("target/server-configs-test");
        Files.createDirectories(dir.resolve("defaultconfigs/hdws"));
        Files.writeString(dir.resolve("defaultconfigs/hdws/inventory.json"), "{\"gridWidth\": 10, \"gridHeight\": 6}");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/hdws-weapon-delays.toml"), "[weapons]\ndefaultDelay = 30\n");
        // The mod's constructor runs this once per game start; the host constructs the mod once per JVM.
        HdwsConfig.bootstrap();
        assertFalse(Files.exists(dir.resolve("config/hdws-weapon-delays.toml")), "the legacy file is migrated");

        try (Game game = Game.start("Player")) {
            Path folder = dir.resolve("saves/world/serverconfig/hdws");
            try (Stream<Path> files = Files.list(folder)) {
                assertEquals(HdwsConfig.serverFiles(), files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
            }
            assertEquals(30, HdwsConfig.jsonInt(HdwsConfig.readJson("weapon_delays.json"), "default", 0), "seeded from config/hdws");
            assertEquals(10, gear(game.local().player).getGrid().getWidth(), "seeded from defaultconfigs/hdws");

            // The watcher sees an edit by the file's time and size; a new size keeps this quick edit visible.
            Files.writeString(folder.resolve("inventory.json"), "{\"gridWidth\": 12, \"gridHeight\": 10}");
            game.tick(40);
            assertEquals(12, gear(game.local().player).getGrid().getWidth());
            assertEquals(12, gear(game.mc.f_91074_).getGrid().getWidth(), "the client's gear");

            Files.writeString(folder.resolve("inventory.json"), "{\"gridWidth\": 5,, }");
            game.tick(40);
            assertEquals(12, InventorySizeConfig.gridWidth(), "broken JSON keeps the last good values");
            assertEquals(12, gear(game.mc.f_91074_).getGrid().getWidth());
            assertEquals(List.of(), game.errors());
        }
    }
}
