// Stand-in for Minecraft's ServerLevel: a server-side Level owned by a MinecraftServer, with its SavedData storage.
package net.minecraft.server.level;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final File entitiesFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.m_129843_(LevelResource.f_78182_);
        Path dir = dimension.equals(Level.OVERWORLD) ? root
                : root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(new File(dir.resolve("data").toString()));
        this.entitiesFile = dir.resolve("entities.dat").toFile();
        loadEntities();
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

    /** Writes the dirty SavedData of this level and its entities. */
    public void save() {
        dataStorage.m_78151_();
        saveEntities();
    }

    /** Every entity but the players (they have their own files), as its type id plus its saved data, in entities.dat. */
    private void saveEntities() {
        ListTag list = new ListTag();
        for (Entity e : getAllEntities()) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.m_7981_(e.m_6095_());
            if (e instanceof ServerPlayer || e.m_213877_() || id == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", id.toString());
            list.add(e.m_20240_(tag));
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Entities", list);
        try {
            entitiesFile.getParentFile().mkdirs();
            NbtIo.writeCompressed(root, entitiesFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Brings back the entities saved with the world; those of unknown types are left out. */
    private void loadEntities() {
        if (!entitiesFile.isFile()) return;
        ListTag list;
        try {
            list = NbtIo.m_128937_(entitiesFile).m_128437_("Entities", 10);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.m_6612_(ResourceLocation.m_135820_(tag.m_128461_("id"))).orElse(null);
            Entity e = type == null ? null : type.m_20615_(this);
            if (e == null) continue;
            e.m_20258_(tag);
            m_7967_(e);
        }
    }
}
