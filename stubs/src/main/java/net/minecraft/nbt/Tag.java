// Stand-in for Minecraft's Tag: base of all NBT values (type id, binary write, deep copy, text form).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11,
            TAG_LONG_ARRAY = 12, TAG_ANY_NUMERIC = 99;

    byte getId();

    void write(DataOutput out) throws IOException;

    Tag m_6426_();

    /** The value as text: SNBT for compounds, lists and arrays, the raw text for strings, the number for numbers. */
    String m_7916_();
}
