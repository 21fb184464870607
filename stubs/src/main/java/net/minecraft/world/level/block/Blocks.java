// Stand-in for Minecraft's Blocks: the built-in blocks the stand-ins need (air, and a plain stone for hosts), registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block STONE = register("stone",
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.5F, 6.0F)));

    private Blocks() { }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(new ResourceLocation("minecraft", name), block);
    }
}
