// Stand-in for Minecraft's BlockEntityRenderer: the type of a block entity's renderer (nothing draws the world here, so it has no render call).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
}
