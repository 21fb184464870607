// Stand-in for Minecraft's ServerLevel: a server-side Level owned by a MinecraftServer, with its SavedData storage and saved blocks.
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

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.m_129843_(LevelResource.f_78182_);
        Path dir = dimension.equals(Level.OVERWORLD) ? root
                : root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(new File(dir.resolve("data").toString()));
        this.blocksFile = dir.resolve("blocks.dat").toFile();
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

    /** Writes the dirty SavedData of this level, and its blocks with their block entities to {@code blocks.dat}. */
    public void save() {
        dataStorage.m_78151_();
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
        CompoundTag root = new CompoundTag();
        root.m_128365_("Blocks", list);
        try {
            blocksFile.getParentFile().mkdirs();
            NbtIo.writeCompressed(root, blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the blocks and block entities saved by {@link #save()}, if any. */
    public void loadBlocks() {
        if (!blocksFile.isFile()) return;
        ListTag list;
        try {
            list = NbtIo.m_128937_(blocksFile).m_128437_("Blocks", Tag.TAG_COMPOUND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
}
