// Stand-in for Minecraft's PlayerList: the server's online players, op levels, and player data files.
package net.minecraft.server.players;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Adds an online player (the host also adds it to its level and fires the login event). */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(ServerPlayer player) { players.remove(player); }

    // ---- ops ----

    public int getPermissionLevel(UUID uuid) { return ops.getOrDefault(uuid, 0); }

    public void setOp(UUID uuid, int level) {
        if (level <= 0) ops.remove(uuid); else ops.put(uuid, level);
    }


    // ---- player data: <world>/playerdata/<uuid>.dat ----

    public File getPlayerFile(UUID uuid) {
        return server.m_129843_(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".dat").toFile();
    }

    public void save(ServerPlayer player) {
        File file = getPlayerFile(player.m_20148_());
        try {
            file.getParentFile().mkdirs();
            NbtIo.writeCompressed(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the player's saved data into it, if there is a file; returns the data or null. */
    public CompoundTag load(ServerPlayer player) {
        File file = getPlayerFile(player.m_20148_());
        if (!file.isFile()) return null;
        try {
            CompoundTag tag = NbtIo.m_128937_(file);
            player.m_20258_(tag);
            return tag;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void m_11302_() { for (ServerPlayer p : players) save(p); }
}
