package com.pribetor.hdws;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;

/** A fresh game folder per test class, and what a player's gear holds. */
public final class TestWorld {
    private TestWorld() {}

    /** Empties {@code target/<name>} and makes it the game folder of the next Game.start. */
    public static Path fresh(String name) {
        Path dir = Path.of("target", name);
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("hdws.gameDir", dir.toString());
        return dir;
    }

    public static GearInventoryData gear(Player player) {
        return player.getCapability(GearCapability.GEAR).orElseThrow();
    }

    /** The grid's stacks as "count path" ("200 apple"), in grid order. */
    public static List<String> grid(Player player) {
        return gear(player).getGrid().getItems().stream()
                .map(s -> s.getStack().m_41613_() + " " + BuiltInRegistries.ITEM.m_7981_(s.getStack().m_41720_()).m_135815_()).toList();
    }
}
