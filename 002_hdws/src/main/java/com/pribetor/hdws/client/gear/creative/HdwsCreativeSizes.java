package com.pribetor.hdws.client.gear.creative;

import com.pribetor.hdws.gear.GridItemProperties;

import net.minecraft.world.item.ItemStack;

/**
 * Resolves the grid footprint of an item from its HDWS {@link GridItemProperties},
 * so bulky items occupy more cells in the creative grid than small ones.
 */
public final class HdwsCreativeSizes {

    private HdwsCreativeSizes() {
    }

    public static final CreativeGridPacker.SizeResolver INSTANCE = stack -> {
        GridItemProperties.Size s = GridItemProperties.get(stack);
        // Zero or negative sizes still take one cell; the packer further clamps width to the
        // column count.
        return new int[]{Math.max(1, s.width()), Math.max(1, s.height())};
    };
}
