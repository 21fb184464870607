// Stand-in for Minecraft's ServerLevel: a server-side Level owned by a MinecraftServer, with its SavedData storage, saved blocks and saved entities.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final File blocksFile;
    private final File entitiesFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.m_129843_(LevelResource.f_78182_);
        // Only the overworld gets its own case here; Minecraft also puts the nether in DIM-1 and
        // the end in DIM1 rather than under dimensions.
        Path dir = dimension.equals(Level.OVERWORLD) ? root
                : root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(new File(dir.resolve("data").toString()));
        this.blocksFile = dir.resolve("blocks.dat").toFile();
        this.entitiesFile = dir.resolve("entities.dat").toFile();
        // Entities are read from entities.dat as soon as the level is built, whereas Minecraft
        // loads them from per-chunk entity region files as chunks load.
        loadEntities();
    }

    @Override public MinecraftServer m_7654_() { return server; }
    public DimensionDataStorage m_8895_() { return dataStorage; }

    public Entity m_8791_(UUID uuid) { return getEntityByUuid(uuid); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Writes the dirty SavedData of this level, its entities, and its blocks with their block entities to {@code blocks.dat}. */
    public void save() {
        dataStorage.m_78151_();
        saveEntities();
        // All blocks go into one compressed blocks.dat list here, whereas Minecraft saves them per
        // chunk in region files.
        ListTag list = new ListTag();
        getBlocks().forEach((pos, state) -> {
            CompoundTag b = new CompoundTag();
            b.m_128405_("x", pos.m_123341_());
            b.m_128405_("y", pos.m_123342_());
            b.m_128405_("z", pos.m_123343_());
            b.m_128359_("Name", BuiltInRegistries.BLOCK.m_7981_(state.m_60734_()).toString());
            CompoundTag props = new CompoundTag();
            state.getValues().forEach((p, v) -> props.m_128359_(p.getName(), String.valueOf(v)));
            if (!props.m_128456_()) b.m_128365_("Properties", props);
            BlockEntity be = m_7702_(pos);
            if (be != null) b.m_128365_("BlockEntity", be.saveWithFullMetadata());
            list.add(b);
        });
        write(blocksFile, "Blocks", list);
    }

    /** Loads the blocks and block entities saved by {@link #save()}, if any. */
    public void loadBlocks() {
        ListTag list = read(blocksFile, "Blocks");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            Block block = BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation(b.m_128461_("Name")));
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(block.m_49966_().getValues());
            CompoundTag props = b.m_128469_("Properties");
            for (Property<?> p : values.keySet()) {
                for (Object v : p.getPossibleValues()) {
                    if (String.valueOf(v).equals(props.m_128461_(p.getName()))) values.put(p, (Comparable<?>) v);
                }
            }
            BlockPos pos = new BlockPos(b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z"));
            loadBlock(pos, block.stateFor(values), b.m_128441_("BlockEntity") ? b.m_128469_("BlockEntity") : null);
        }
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
        write(entitiesFile, "Entities", list);
    }

    /** Brings back the entities saved with the world; those of unknown types are left out. */
    private void loadEntities() {
        ListTag list = read(entitiesFile, "Entities");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.m_6612_(ResourceLocation.m_135820_(tag.m_128461_("id"))).orElse(null);
            Entity e = type == null ? null : type.m_20615_(this);
            if (e == null) continue;
            e.m_20258_(tag);
            m_7967_(e);
        }
    }

    private static void write(File file, String key, ListTag list) {
        CompoundTag root = new CompoundTag();
        root.m_128365_(key, list);
        try {
            file.getParentFile().mkdirs();
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The list saved under {@code key}, empty when the file does not exist yet. */
    private static ListTag read(File file, String key) {
        if (!file.isFile()) return new ListTag();
        try {
            return NbtIo.m_128937_(file).m_128437_(key, Tag.TAG_COMPOUND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
