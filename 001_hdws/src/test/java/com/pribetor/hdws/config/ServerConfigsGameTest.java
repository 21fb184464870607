/*
 * Checks how the world's JSON configs are set up at the start and reloaded while the game runs, in
 * a single game run. Files laid down before the start are seeded or migrated into the world's
 * serverconfig folder, and the guns TaCZ knows are written into the rarity file. After ticking,
 * the watcher picks up an edited inventory.json and sends it to the client, while a broken edit
 * leaves the last good values in force.
 */
package com.pribetor.hdws.config;

import static com.pribetor.hdws.TestWorld.gear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;
import com.pribetor.hdws.TestWorld;
import host.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The world's JSON configs, seeded and migrated at the start, reloaded by the watcher while the game runs.
 * In a JVM of its own, so the mod is constructed after the legacy file is laid down.
 */
@Tag("own-jvm")
class ServerConfigsGameTest {
    @Test
    void theFolderIsSeededAndAnEditedGridWidthReachesTheClientWhileBrokenJsonIsRefused() throws IOException {
        // The fresh folder is the game directory, so files written under it before the start are
        // the ones the mod finds.
        Path dir = TestWorld.fresh("target/server-configs-test");
        Files.createDirectories(dir.resolve("defaultconfigs/hdws"));
        Files.writeString(dir.resolve("defaultconfigs/hdws/inventory.json"), "{\"gridWidth\": 10, \"gridHeight\": 6}");
        Files.createDirectories(dir.resolve("config"));
        // A legacy TOML with a default delay of 30; the start must move it into weapon_delays.json
        // and delete the old file.
        Files.writeString(dir.resolve("config/hdws-weapon-delays.toml"), "[weapons]\ndefaultDelay = 30\n");

        try (Game game = Game.start("Player")) {
            assertFalse(Files.exists(dir.resolve("config/hdws-weapon-delays.toml")), "the legacy file is migrated");
            Path folder = dir.resolve("saves/world/serverconfig/hdws");
            try (Stream<Path> files = Files.list(folder)) {
                // The folder must hold exactly the file set serverFiles names, with none extra and
                // none missing.
                assertEquals(HdwsConfig.serverFiles(), files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
            }
            // jsonInt falls back to 0 when the key is missing, so 30 shows that the migrated value
            // was read.
            assertEquals(30, HdwsConfig.jsonInt(HdwsConfig.readJson("weapon_delays.json"), "default", 0), "seeded from config/hdws");
            assertEquals(Set.of("tacz:ak47", "tacz:glock_17", "tacz:m870"),
                    JsonParser.parseString(Files.readString(folder.resolve("gun_rarities.json"))).getAsJsonObject().keySet(),
                    "the guns TaCZ knows, written at the start");
            assertEquals(10, gear(game.local().player).getGrid().getWidth(), "seeded from defaultconfigs/hdws");

            // The watcher sees an edit by the file's time and size; a new size keeps this quick edit visible.
            Files.writeString(folder.resolve("inventory.json"), "{\"gridWidth\": 12, \"gridHeight\": 10}");
            // Forty ticks give the watcher time to notice the edit and push the new width to the
            // client.
            game.tick(40);
            assertEquals(12, gear(game.local().player).getGrid().getWidth());
            // The client's player must get the new width too, not only the server's.
            assertEquals(12, gear(game.mc.f_91074_).getGrid().getWidth(), "the client's gear");

            // Invalid JSON: the reload must be refused and leave the width at 12.
            Files.writeString(folder.resolve("inventory.json"), "{\"gridWidth\": 5,, }");
            game.tick(40);
            assertEquals(12, InventorySizeConfig.gridWidth(), "broken JSON keeps the last good values");
            assertEquals(12, gear(game.mc.f_91074_).getGrid().getWidth());
            // The refused reload must not log an error either.
            assertEquals(List.of(), game.errors());
        }
    }
}
