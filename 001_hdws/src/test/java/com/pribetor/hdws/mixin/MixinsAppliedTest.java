/*
 * Checks that the game's own ItemStack and FriendlyByteBuf, with the mod's mixins applied, keep
 * counts too large for the vanilla count. Saving 300 to NBT writes Count 1 plus the full count
 * under HDWSLargeCount, and both loading paths give 300 back. A small stack drops the extra tag,
 * and a count of 200 survives a byte-buffer round trip.
 */
package com.pribetor.hdws.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The mod's mixins, applied by the host's Mixin agent, change what the game's own ItemStack and FriendlyByteBuf do. */
class MixinsAppliedTest {
    /**
     * A new item registered once for the class, so the test depends on no vanilla item's own
     * settings.
     */
    private static final Item PROBE = BuiltInRegistries.ITEM.register(
            new ResourceLocation("hdwstest", "mixin_probe"), new Item(new Item.Properties()));

    @Test
    void largeCountSurvivesNbt() {
        CompoundTag saved = new ItemStack(PROBE, 300).save(new CompoundTag());
        assertEquals(1, saved.m_128445_("Count"));
        assertEquals(300, saved.m_128451_("HDWSLargeCount"));
        assertEquals(300, ItemStack.m_41712_(saved).m_41613_());
        assertEquals(300, new ItemStack(saved).m_41613_());

        // Saving 5 into the tag that held 300 must remove HDWSLargeCount; otherwise the stale
        // large count would linger in the reused tag.
        CompoundTag small = new ItemStack(PROBE, 5).m_41739_(saved);
        assertFalse(small.m_128441_("HDWSLargeCount"));
        assertEquals(5, ItemStack.m_41712_(small).m_41613_());
    }

    @Test
    void largeCountSurvivesTheWire() {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeItem(new ItemStack(PROBE, 200));
        ItemStack read = new FriendlyByteBuf(buf.toByteArray()).readItem();
        assertSame(PROBE, read.m_41720_());
        assertEquals(200, read.m_41613_());
    }
}
