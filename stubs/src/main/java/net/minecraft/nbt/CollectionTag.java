// Stand-in for Minecraft's CollectionTag: NBT list and array tags seen as lists of element tags.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    /** Type id of the elements. */
    public abstract byte getElementType();

    @Override public String m_7916_() { return toString(); }
}
