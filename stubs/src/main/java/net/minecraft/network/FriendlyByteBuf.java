// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer (big-endian) with Minecraft's value codecs.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's FriendlyByteBuf, which wraps a ByteBuf, this keeps its own array with reader
 * and writer indices and offers none of the ByteBuf methods.
 */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /** An empty buffer to write into. */
    public FriendlyByteBuf() { this.data = new byte[64]; }

    /** A buffer holding these bytes, ready to be read from the start. */
    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    /** The unread bytes (everything written, when nothing was read yet). */
    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    public int readableBytes() { return writerIndex - readerIndex; }

    private void ensureWritable(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    private void need(int n) {
        if (readerIndex + n > writerIndex) {
            throw new IndexOutOfBoundsException("Reading " + n + " bytes at " + readerIndex + " but only " + readableBytes() + " readable");
        }
    }

    // --- raw values ---
    public FriendlyByteBuf writeByte(int v) {
        ensureWritable(1);
        data[writerIndex++] = (byte) v;
        return this;
    }

    public byte readByte() {
        need(1);
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        need(into.length);
        System.arraycopy(data, readerIndex, into, 0, into.length);
        readerIndex += into.length;
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }

    public FriendlyByteBuf writeShort(int v) { return writeByte(v >> 8).writeByte(v); }
    public short readShort() { return (short) ((readByte() & 0xFF) << 8 | (readByte() & 0xFF)); }

    public FriendlyByteBuf writeInt(int v) { return writeShort(v >> 16).writeShort(v); }
    public int readInt() { return (readShort() & 0xFFFF) << 16 | (readShort() & 0xFFFF); }

    public FriendlyByteBuf writeLong(long v) { return writeInt((int) (v >> 32)).writeInt((int) v); }
    public long readLong() { return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL); }

    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    // --- variable-length numbers (7 bits a byte, high bit = more) ---
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }
    public FriendlyByteBuf m_130130_(int v) { return writeVarInt(v); }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
    public int m_130242_() { return readVarInt(); }

    public FriendlyByteBuf m_130103_(long v) {
        while ((v & ~0x7FL) != 0) {
            writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte((int) v);
    }

    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    // --- arrays ---
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public byte[] m_130052_() {
        int n = readVarInt();
        if (n < 0 || n > readableBytes()) throw new IllegalStateException("ByteArray with size " + n + " is bigger than the readable bytes");
        byte[] out = new byte[n];
        readBytes(out);
        return out;
    }

    public FriendlyByteBuf m_130089_(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] m_130100_() {
        int n = readVarInt();
        if (n < 0 || n > readableBytes()) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than the readable bytes");
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = readVarInt();
        return out;
    }

    // --- text and ids ---
    /** Writes UTF-8 text prefixed by its byte length; text longer than maxLength chars is refused. */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Refusal is an IllegalArgumentException here; Minecraft throws an EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }
    public FriendlyByteBuf writeUtf(String s) { return m_130072_(s, DEFAULT_MAX_STRING); }

    public String m_130136_(int maxLength) {
        int n = readVarInt();
        // Bad lengths raise IllegalStateException here; Minecraft raises a DecoderException, so
        // handlers catching that type will not see these.
        if (n < 0 || n > maxLength * 4) throw new IllegalStateException("The received encoded string buffer length is not valid: " + n);
        need(n);
        String s = new String(data, readerIndex, n, StandardCharsets.UTF_8);
        readerIndex += n;
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public String readUtf() { return m_130136_(DEFAULT_MAX_STRING); }

    public FriendlyByteBuf m_130085_(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation m_130281_() { return new ResourceLocation(readUtf()); }

    public FriendlyByteBuf writeUUID(UUID id) { return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); }
    public FriendlyByteBuf m_130077_(UUID id) { return writeUUID(id); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public UUID m_130259_() { return readUUID(); }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public FriendlyByteBuf m_130068_(Enum<?> value) { return writeEnum(value); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return readEnum(type); }

    public FriendlyByteBuf m_130064_(BlockPos pos) { return writeLong(pos.m_121878_()); }
    public BlockPos m_130135_() { return BlockPos.of(readLong()); }

    // --- NBT and items ---
    /** Writes a compound (null is written as a single end byte and reads back as null). */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        try {
            DataOutputStream out = new DataOutputStream(new OutputStream() {
                @Override public void write(int b) { writeByte(b); }
            });
            NbtIo.write(tag, out);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write NBT", e);
        }
        return this;
    }

    public CompoundTag m_130260_() {
        try {
            // No size quota applies to this read; Minecraft's readNbt caps network NBT at 2097152
            // bytes through an NbtAccounter.
            return NbtIo.read(new DataInputStream(new InputStream() {
                @Override public int read() { return readableBytes() > 0 ? readByte() & 0xFF : -1; }
            }));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT", e);
        }
    }

    /** Writes a stack: a presence flag, then the item id, the count as one byte and the stack's tag. */
    public FriendlyByteBuf writeItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return writeBoolean(false);
        writeBoolean(true);
        // The item goes out as its registry name in text; Minecraft writes the item's numeric
        // registry id as a VarInt, so the two byte layouts differ.
        m_130085_(BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()));
        writeByte(stack.m_41613_());
        // Vanilla Minecraft sends the tag only when the item can be damaged or overrides
        // multiplayer NBT; here every non-empty stack's tag is written.
        return m_130079_(stack.m_41783_());
    }
    public FriendlyByteBuf m_130055_(ItemStack stack) { return writeItem(stack); }

    /** Reads what writeItem wrote. The count is the first int local stored here (a mixin adjusts it). */
    public ItemStack readItem() {
        if (!readBoolean()) return ItemStack.f_41583_;
        // Reads the id as text to match writeItem; Minecraft reads a VarInt registry id here.
        Item item = BuiltInRegistries.ITEM.m_7745_(m_130281_());
        int count = readByte();
        ItemStack stack = new ItemStack(item, count);
        stack.m_41751_(m_130260_());
        return stack;
    }
    public ItemStack m_130267_() { return readItem(); }
}
