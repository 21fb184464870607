// Stand-in for Minecraft's IntArrayTag: an NBT array of ints.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }

    @Override public byte getId() { return 11; }
    @Override public byte getElementType() { return 3; }
    @Override public int size() { return data.length; }
    @Override public IntTag get(int i) { return IntTag.valueOf(data[i]); }

    @Override public IntTag set(int i, IntTag tag) {
        int old = data[i];
        data[i] = tag.getAsInt();
        return IntTag.valueOf(old);
    }

    @Override public void add(int i, IntTag tag) {
        int[] next = new int[data.length + 1];
        System.arraycopy(data, 0, next, 0, i);
        next[i] = tag.getAsInt();
        System.arraycopy(data, i, next, i + 1, data.length - i);
        data = next;
    }

    @Override public IntTag remove(int i) {
        int old = data[i];
        int[] next = new int[data.length - 1];
        System.arraycopy(data, 0, next, 0, i);
        System.arraycopy(data, i + 1, next, i, data.length - i - 1);
        data = next;
        return IntTag.valueOf(old);
    }

    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag a && Arrays.equals(a.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]).append("");
        return sb.append(']').toString();
    }
}
