/*
 * Guards a storage resize for one key by running PersonalStorageData.fitsGeometry against each
 * owner's data: fitsAllOwners walks online players and then saved player files, and fitsSavedOwner
 * rebuilds storage data from one saved file.
 */
package com.pribetor.hdws.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Checks whether a storage geometry change still fits the stored items of
 * every owner: online owners from their loaded data, offline owners read
 * from their player-data files without modifying them. Any read error counts
 * as not fitting.
 */
public final class PersonalStorageResizeGuard {
    private PersonalStorageResizeGuard() {}

    public static boolean fitsAllOwners(MinecraftServer server,
                                        String key,
                                        int requestedCols,
                                        int requestedRows,
                                        int requestedTabs) {
        // Any online owner that does not fit ends the check at once; players with no loaded data
        // are skipped.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PersonalStorageData data = PersonalStorageManager.get(player);
            if (data == null || data.fitsGeometry(key, requestedCols, requestedRows,
                    requestedTabs)) continue;
            return false;
        }
        // Looks for the playerdata folder under the world root; with no folder there are no
        // offline owners to check.
        Path directory = server.m_129843_(LevelResource.f_78182_).resolve("playerdata");
        if (Files.notExists(directory)) return true;
        try (Stream<Path> files = Files.list(directory)) {
            List<Path> saves = files
                    .filter(file -> file.getFileName().toString().endsWith(".dat"))
                    .toList();
            for (Path file : saves) {
                String name = file.getFileName().toString();
                UUID uuid;
                try {
                    // Strips the four-character ".dat" suffix; a file whose remaining name is not
                    // a UUID is skipped.
                    uuid = UUID.fromString(name.substring(0, name.length() - 4));
                } catch (IllegalArgumentException notOwnerData) {
                    continue;
                }
                // Online owners were already checked from their loaded data in the first loop.
                if (server.m_6846_().m_11259_(uuid) != null) continue;
                CompoundTag root = NbtIo.m_128937_(file.toFile());
                if (!fitsSavedOwner(root, key, requestedCols, requestedRows,
                        requestedTabs)) return false;
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            // The stack trace is printed and the resize is treated as not fitting.
            return false;
        }
    }

    public static boolean fitsSavedOwner(CompoundTag playerRoot,
                                         String key,
                                         int requestedCols,
                                         int requestedRows,
                                         int requestedTabs) {
        // A fresh instance keeps the saved data apart from any loaded player data.
        PersonalStorageData data = new PersonalStorageData();
        // A file without this capability compound gives data holding no items, so only the bounds
        // checks in fitsGeometry decide the result.
        data.deserializeNBT(playerRoot.m_128469_("ForgeCaps")
                .m_128469_("hdws:personal_storage").m_6426_());
        return data.fitsGeometry(key, requestedCols, requestedRows,
                requestedTabs);
    }
}
