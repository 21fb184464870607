/*
 * Detects edits to config files by comparing their modification time, size and file key every 20
 * server ticks. It then reloads what changed, broadcasts the new values and renormalises online
 * players. start records the watched paths and their current stamps, and tick is then called once
 * per server tick from ServerConfigEvents. stop empties all shared static state, and start calls
 * it first so a restart begins clean. The maps are plain static collections with no locking.
 */
package com.pribetor.hdws.config;

import com.pribetor.hdws.network.SyncServerConfigsPacket;
import com.pribetor.hdws.network.SyncStackSizesPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class ServerConfigFileWatcher {
    /**
     * Insertion order fixes the order in which files are checked and listed in the changed set.
     */
    private static final Map<String, Path> paths = new LinkedHashMap<>();
    /**
     * applied holds the stamp last acted on; pending holds a new stamp seen once and waiting for a
     * second sighting.
     */
    private static final Map<String, Stamp> applied = new HashMap<>();
    private static final Map<String, Stamp> pending = new HashMap<>();
    /**
     * Counts ticks since the last poll; each poll and stop reset it to zero.
     */
    private static int tickCounter;

    private ServerConfigFileWatcher() {
    }

    public static void start(MinecraftServer server) {
        start(server.m_129843_(LevelResource.f_78182_).resolve("serverconfig"));
    }

    public static void start(Path folder) {
        stop();
        for (String file : HdwsConfig.serverFiles()) {
            // HdwsConfig's files live in an hdws subfolder, while the two stack-size files sit
            // directly in the folder.
            paths.put(file, folder.resolve("hdws").resolve(file));
        }
        paths.put(
                StackSizeConfigFiles.VANILLA_FILE,
                folder.resolve(StackSizeConfigFiles.VANILLA_FILE)
        );
        paths.put(
                StackSizeConfigFiles.MODDED_FILE,
                folder.resolve(StackSizeConfigFiles.MODDED_FILE)
        );
        // Stamping now makes the files as they are at start count as already applied, so they
        // trigger no reload.
        paths.forEach((file, path) -> applied.put(file, stamp(path)));
    }

    public static void tick(MinecraftServer server) {
        Set<String> changed = pollChanges();
        if (changed.isEmpty()) {
            return;
        }
        // HdwsConfig.reload receives the whole changed set and reports whether any of its own
        // files were in it.
        boolean hdwsChanged = HdwsConfig.reload(changed);
        boolean stacksChanged = changed.contains(StackSizeConfigFiles.VANILLA_FILE)
                || changed.contains(StackSizeConfigFiles.MODDED_FILE);
        if (stacksChanged) {
            // Both stack files are reread together, even when only one changed.
            StackSizeManager.reloadFromFiles(
                    paths.get(StackSizeConfigFiles.VANILLA_FILE),
                    paths.get(StackSizeConfigFiles.MODDED_FILE)
            );
        }
        if (hdwsChanged) {
            SyncServerConfigsPacket.broadcast(server);
        }
        if (stacksChanged) {
            SyncStackSizesPacket.broadcast(server);
        }
        if (hdwsChanged || stacksChanged) {
            // Normalisation runs after the broadcasts, and only once when both kinds changed.
            StackSizeNormalizer.normalizeOnlinePlayers(server);
        }
    }

    private static Set<String> pollChanges() {
        // Pre-increment makes the 20th call poll, so with one call per tick each file is checked
        // about once a second.
        if (++tickCounter < 20) {
            return Set.of();
        }
        tickCounter = 0;
        Set<String> changed = new LinkedHashSet<>();
        // A file counts as changed only once its new stamp is seen on two consecutive polls.
        paths.forEach((file, path) -> {
            Stamp current = stamp(path);
            if (current.equals(applied.get(file))) {
                pending.remove(file);
            } else if (current.equals(pending.put(file, current))) {
                changed.add(file);
                applied.put(file, current);
                pending.remove(file);
            }
        });
        return changed;
    }

    public static void stop() {
        paths.clear();
        applied.clear();
        pending.clear();
        tickCounter = 0;
    }

    private static Stamp stamp(Path path) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            return new Stamp(
                    attributes.lastModifiedTime(),
                    attributes.size(),
                    attributes.fileKey()
            );
        } catch (Exception ignored) {
            // A missing or unreadable file gets this fixed stamp, so deleting a file, or creating
            // one that was missing, also counts as a change once confirmed.
            return new Stamp(FileTime.fromMillis(-1), -1L, null);
        }
    }

    /**
     * Record equality compares all three parts, so a difference in any one of them counts as a new
     * stamp.
     */
    private record Stamp(FileTime modified, long size, Object fileKey) {
    }
}
