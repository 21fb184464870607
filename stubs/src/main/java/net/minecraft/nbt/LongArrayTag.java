// Stand-in for Minecraft's LongArrayTag: an NBT array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Has no getAsLongArray, which Minecraft's LongArrayTag offers for reading the raw array; here
 * elements come out one by one through get.
 */
public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    @Override public byte getId() { return 12; }
    @Override public byte getElementType() { return 4; }
    @Override public int size() { return data.length; }
    @Override public LongTag get(int i) { return LongTag.valueOf(data[i]); }

    @Override public LongTag set(int i, LongTag tag) {
        long old = data[i];
        data[i] = tag.getAsLong();
        return LongTag.valueOf(old);
    }

    @Override public void add(int i, LongTag tag) {
        long[] next = new long[data.length + 1];
        System.arraycopy(data, 0, next, 0, i);
        next[i] = tag.getAsLong();
        System.arraycopy(data, i, next, i + 1, data.length - i);
        data = next;
    }

    @Override public LongTag remove(int i) {
        long old = data[i];
        long[] next = new long[data.length - 1];
        System.arraycopy(data, 0, next, 0, i);
        System.arraycopy(data, i + 1, next, i, data.length - i - 1);
        data = next;
        return LongTag.valueOf(old);
    }

    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag a && Arrays.equals(a.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return sb.append(']').toString();
    }
}
