// Stand-in for Minecraft's MinecraftServer: the levels, players, world folder and commands of one server.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();

    /** A server whose world lives in {@code worldFolder}; it starts with an overworld. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path m_129843_(LevelResource resource) { return worldFolder.resolve(resource.m_78187_()).normalize(); }

    public ServerLevel m_129783_() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> m_129785_() { return Collections.unmodifiableCollection(levels.values()); }

    public PlayerList m_6846_() { return playerList; }

    /** One server tick: ticks every level (the host fires the tick events around this). */
    public void tick() {
        for (ServerLevel level : levels.values()) level.tick();
    }

    public Commands m_129892_() { return commands; }


    /** Saves the SavedData of every level and the online players' data files. */
    public void saveEverything() {
        for (ServerLevel level : levels.values()) level.save();
        playerList.m_11302_();
    }
}
