// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name, loaded from and saved to <world>/data.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    public File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) return (T) existing;
        T data = null;
        File file = getDataFile(name);
        if (file.isFile()) {
            try {
                data = loader.apply(NbtIo.m_128937_(file).m_128469_("data"));
            } catch (IOException e) {
                // A failed read throws here; the game logs the error instead, and the factory then
                // supplies fresh data.
                throw new UncheckedIOException(e);
            }
        }
        if (data == null) data = factory.get();
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty SavedData to its file. */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) e.getValue().m_77757_(getDataFile(e.getKey()));
    }
}
