// Stand-in for Minecraft's DoubleTag: an NBT double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public byte getId() { return 6; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public DoubleTag m_6426_() { return this; }
    /**
     * Integer reads truncate here, so -1.5 gives -1; Minecraft's DoubleTag floors them, giving -2.
     */
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "d"; }
}
