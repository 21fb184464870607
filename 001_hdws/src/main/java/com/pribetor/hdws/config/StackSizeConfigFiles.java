/*
 * Creates the two stack-size TOML files in the world's serverconfig folder when they are missing,
 * filling each with default text. Existing files are never rewritten, so edits survive restarts.
 * ServerConfigEvents and ServerConfigFileWatcher use the same file-name constants to read and
 * watch these paths.
 */
package com.pribetor.hdws.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class StackSizeConfigFiles {
    public static final String VANILLA_FILE = "hdws-stack-sizes-vanilla.toml";
    public static final String MODDED_FILE = "hdws-stack-sizes-modded.toml";

    private StackSizeConfigFiles() {
    }

    public static void ensureCreated(MinecraftServer server) {
        Path folder = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig");

        try {
            Files.createDirectories(folder);

            Path vanilla = folder.resolve(VANILLA_FILE);
            Path modded = folder.resolve(MODDED_FILE);

            // Each file is checked and written on its own; CREATE_NEW makes the write fail rather
            // than overwrite if the file appears in between.
            if (Files.notExists(vanilla)) {
                Files.writeString(
                        vanilla,
                        defaultVanilla(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW
                );
            }

            if (Files.notExists(modded)) {
                Files.writeString(
                        modded,
                        defaultModded(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW
                );
            }
        } catch (Exception e) {
            // Errors are only printed, so server start continues and the later load reads whatever
            // files exist.
            e.printStackTrace();
        }
    }

    /**
     * Two tables, inventory and personal_storage, each with a switch and a list of 'id=count'
     * strings in the rule format ModdedStackSizeConfig lists.
     */
    private static String defaultVanilla() {
        return """
                [stack_sizes.inventory]
                enabled = true

                items = [
                    "minecraft:ender_pearl=10",
                    "minecraft:snowball=10",
                    "minecraft:egg=10"
                ]

                [stack_sizes.personal_storage]
                enabled = true
                items = []
                """;
    }

    /**
     * Shows the name-matching rule form 'item|name|Visible Name=count' from that same format list.
     */
    private static String defaultModded() {
        return """
                [stack_sizes.inventory]
                enabled = true

                items = ["lrtactical:consumable|name|AI-2 Medkit=5"
                ]

                [stack_sizes.personal_storage]
                enabled = true
                items = []
                """;
    }
}
