/*
 * Describes the three crate models: each constant pairs a resource id with outline, collision and
 * optional filler shapes, given in sixteenths of a block and facing north, which LootCrateBlock
 * turns to match its FACING. The id also builds the model, animation, texture and icon paths, and
 * of maps any block back to its constant.
 */
package com.pribetor.hdws.crate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The three safe crate models. */
public enum CrateType {
    PICK_SAFE("pick_safe_crate",
            Block.m_49796_(0, 0, 1, 16, 11.35, 15.7), Block.m_49796_(0.5, 0, 1, 16, 11.35, 15.7), null),
    MINI_SAFE("mini_safe_crate",
            Block.m_49796_(2, 0, 4, 14, 7.15, 12), Block.m_49796_(2, 0, 4, 14, 7.15, 12), null),
    SAFE("safe_crate",
            Block.m_49796_(0, 0, 0, 16, 25.15, 16), Block.m_49796_(0, 0, 0, 16, 25.15, 16),
            Block.m_49796_(0, 0, 0, 16, 9.25, 16));

    /**
     * Base name for every resource path below, e.g. PICK_SAFE gives
     * hdws:geo/pick_safe_crate.geo.json.
     */
    private final String id;
    private final VoxelShape outline;
    private final VoxelShape collision;
    /**
     * Only SAFE sets a filler; its outline reaches 25.15, past the 16 of one block, and
     * needsFiller is what makes LootCrateBlock keep a filler block above it.
     */
    private final VoxelShape filler;

    CrateType(String id, VoxelShape outline, VoxelShape collision, VoxelShape filler) {
        this.id = id; this.outline = outline; this.collision = collision; this.filler = filler;
    }

    public String id() { return id; }
    public boolean supportsSignal() { return this == PICK_SAFE; }
    public boolean needsFiller() { return filler != null; }
    public VoxelShape fillerShape() { return filler == null ? Shapes.m_83040_() : filler; }
    public VoxelShape outlineShape() { return outline; }
    public VoxelShape collisionShape() { return collision; }

    public ResourceLocation modelRl() { return new ResourceLocation("hdws", "geo/" + id + ".geo.json"); }
    public ResourceLocation animRl() { return new ResourceLocation("hdws", "animations/" + id + ".animation.json"); }
    public ResourceLocation textureRl() { return new ResourceLocation("hdws", "textures/block/" + id + ".png"); }
    public ResourceLocation iconRl() { return new ResourceLocation("hdws", "inv/crate/" + id + "_icon"); }

    /**
     * Blocks that are not a LootCrateBlock fall back to SAFE rather than null.
     */
    public static CrateType of(Block block) {
        return block instanceof LootCrateBlock cb ? cb.crateType() : SAFE;
    }
}
