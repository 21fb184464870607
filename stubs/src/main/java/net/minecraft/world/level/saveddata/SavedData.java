// Stand-in for Minecraft's SavedData: data kept per level, written as an NBT file when dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { m_77760_(true); }
    public void m_77760_(boolean dirty) { this.dirty = dirty; }

    /** Writes {@code {data: ...}} gzip-compressed to {@code file} when dirty. */
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m_77760_(false);
    }
}
