package com.pribetor.hdws.gear;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class GridStack {
    private ItemStack stack;
    private int x;
    private int y;
    /**
     * Footprint swaps follow only the parity of this value.
     */
    private int rotation; // quarter turns; odd values use the transposed footprint

    public GridStack(ItemStack stack, int x, int y, int rotation) {
        this.stack = stack;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
    }

    private boolean pinned = false;

    /** Whether this stack is pinned in place. */
    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }

    public ItemStack getStack() { return stack; }
    public void setStack(ItemStack stack) { this.stack = stack; }
    
    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    
    // setRotation normalizes the value into 0–3.
    public int getRotation() { return rotation; }
    /**
     * A value of 5 is stored as 1, and -1 stays -1, which isRotated still treats as odd.
     */
    public void setRotation(int rotation) { this.rotation = rotation % 4; }

    /** True when the item occupies its transposed footprint (odd turn count). */
    public boolean isRotated() { return (rotation % 2) != 0; }

    // Share the single rotation-aware footprint with the renderer/placer so the packed
    // footprint can never diverge from the footprint being drawn.
    public int getWidth() {
        // The size is recomputed on every call, so attachment or config changes show up
        // immediately. Example: a 4×2 stack with rotation 1 reports width 2 and height 4.
        GridItemProperties.Size size = GridItemProperties.get(stack);
        return (rotation % 2) != 0 ? size.height() : size.width();
    }

    public int getHeight() {
        GridItemProperties.Size size = GridItemProperties.get(stack);
        return (rotation % 2) != 0 ? size.width() : size.height();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Item", stack.m_41739_(new CompoundTag()));
        tag.m_128405_("X", x);
        tag.m_128405_("Y", y);
        // Rotation is always written as an int, so only entries that were saved elsewhere as a
        // byte take the boolean branch in load.
        tag.m_128405_("Rot", rotation);
        return tag;
    }

    public static GridStack load(CompoundTag tag) {
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_("Item"));
        // Rotation may be stored as a byte (boolean) or as an int; handle both.
        int rot = tag.m_128425_("Rot", 1)
                ? (tag.m_128471_("Rot") ? 1 : 0)
                : tag.m_128451_("Rot");
        return new GridStack(stack, tag.m_128451_("X"), tag.m_128451_("Y"), rot);
    }
}
