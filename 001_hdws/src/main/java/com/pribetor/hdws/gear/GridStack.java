/*
 * Holds one placed item stack with its grid origin, rotation and pinned flag. Width and height are
 * recomputed from GridItemProperties on each call, so changing the stack or its tag changes the
 * footprint. save and load use NBT, with the item written through LargeStackCodec; the pinned flag
 * is not part of this tag.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.util.LargeStackCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class GridStack {

    private ItemStack stack;
    private int x;
    private int y;

    // Odd values swap width and height
    private int rotation;

    /**
     * The constructor stores rotation without the % 4 that setRotation applies, so 5 stays 5.
     * Width and height still read it with % 2.
     */
    public GridStack(ItemStack stack, int x, int y, int rotation) {
        this.stack = stack;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
    }

    

    private boolean pinned = false;

    
    public boolean isPinned() {
        return pinned;
    }

    
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    
    public ItemStack getStack() {
        return stack;
    }

    
    public void setStack(ItemStack stack) {
        this.stack = stack;
    }

    
    public int getX() {
        return x;
    }

    
    public void setX(int x) {
        this.x = x;
    }

    
    public int getY() {
        return y;
    }

    
    public void setY(int y) {
        this.y = y;
    }

    
    public int getRotation() {
        return rotation;
    }

    
    public void setRotation(int rotation) {
        // Java's % keeps the sign, so -1 stays -1 and still counts as rotated.
        this.rotation = rotation % 4;
    }

    
    public boolean isRotated() {
        return rotation % 2 != 0;
    }

    
    public int getWidth() {
        // The footprint is fetched from GridItemProperties on each call, so GridInventory's
        // overlap scans repeat this lookup for every entry.
        GridItemProperties.Size size = GridItemProperties.get(stack);
        return rotation % 2 != 0 ? size.height() : size.width();
    }

    
    public int getHeight() {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        return rotation % 2 != 0 ? size.width() : size.height();
    }

    

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Item", LargeStackCodec.save(stack));
        tag.m_128405_("X", x);
        tag.m_128405_("Y", y);
        tag.m_128405_("Rot", rotation);
        return tag;
    }

    public static GridStack load(CompoundTag tag) {
        ItemStack stack = LargeStackCodec.load(tag.m_128469_("Item"));

        // "Rot" may be stored as a byte boolean or as an int
        int rot = tag.m_128425_("Rot", 1) ? (tag.m_128471_("Rot") ? 1 : 0) : tag.m_128451_("Rot");
        return new GridStack(stack, tag.m_128451_("X"), tag.m_128451_("Y"), rot);
    }
}
