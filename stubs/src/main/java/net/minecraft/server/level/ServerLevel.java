// Stand-in for Minecraft's ServerLevel: a server-side Level owned by a MinecraftServer, with its SavedData storage.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.m_129843_(LevelResource.f_78182_);
        Path dir = dimension.equals(Level.OVERWORLD) ? root
                : root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(new File(dir.resolve("data").toString()));
    }

    @Override public MinecraftServer m_7654_() { return server; }
    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage m_8895_() { return dataStorage; }

    public Entity m_8791_(UUID uuid) { return getEntityByUuid(uuid); }
    public Entity getEntity(UUID uuid) { return m_8791_(uuid); }
    public Entity getEntity(int id) { return m_6815_(id); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Writes the dirty SavedData of this level. */
    public void save() { dataStorage.m_78151_(); }
}
