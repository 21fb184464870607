/*
 * Sends the vanilla stack-size rule file through two game starts in the same folder. The server
 * creates the file, the test rewrites it, and after some ticks the server grid and the client copy
 * split apples by the new maximum. The second start reads the same file, so the stacks survive the
 * restart. A later edit that lowers the limit renormalises stacks that are already in the grid.
 */
package com.pribetor.hdws.config;

import static com.pribetor.hdws.TestWorld.grid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetor.hdws.TestWorld;
import host.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The stack size rules from the world folder: the rule file the server creates, a restart, and an edit while the game runs. */
class StackSizeRulesGameTest {
    @Test
    void aRuleOf200ShapesTheGridSurvivesARestartAndAnEditRenormalisesIt() throws IOException {
        // Only the path is built here; the game start below creates the file.
        Path rules = TestWorld.fresh("target/stack-size-rules-test").resolve("saves/world/serverconfig/hdws-stack-sizes-vanilla.toml");
        try (Game game = Game.start("Player")) {
            assertTrue(Files.readString(rules).contains("[stack_sizes.personal_storage]"), "the server created the file");
            Files.writeString(rules, """
                    [stack_sizes.inventory]
                    items = ["minecraft:apple=200", "minecraft:bread=lots", "minecraft:stick=253", "minecraft:diamond=100"]
                    """);
            // Forty ticks let the watcher pick up the rewritten file.
            game.tick(40);
            // Worked example: 450 apples at 200 a stack give 200, 200 and 50.
            game.give(game.local(), Game.stack("minecraft:apple", 450));
            game.tick();
            assertEquals(List.of("200 apple", "200 apple", "50 apple"), grid(game.local().player));
            assertEquals(List.of("200 apple", "200 apple", "50 apple"), grid(game.mc.f_91074_), "the client's gear");
            // The bread line is not a number and the stick's 253 is refused, leaving sticks at 64,
            // yet the diamond rule after them still applies.
            assertEquals(100, Game.stack("minecraft:diamond", 1).m_41741_(), "the bad lines are skipped, the next rule applies");
            assertEquals(64, Game.stack("minecraft:stick", 1).m_41741_());
        }
        try (Game game = Game.start("Player")) {
            assertEquals(List.of("200 apple", "200 apple", "50 apple"), grid(game.local().player), "after a restart");
            // Lowering apples to 120 makes both existing 200 stacks too large.
            Files.writeString(rules, "[stack_sizes.inventory]\nitems = [\"minecraft:apple=120\"]\n");
            game.tick(40);
            // Worked example: each 200 keeps 120, and its surplus of 80 becomes a new stack at the
            // end; the 50 stays as it is.
            List<String> normalised = List.of("120 apple", "120 apple", "50 apple", "80 apple", "80 apple");
            assertEquals(normalised, grid(game.local().player));
            assertEquals(normalised, grid(game.mc.f_91074_));
            assertEquals(List.of(), game.errors());
        }
    }
}
