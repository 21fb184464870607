/*
 * Exercises LargeStackCodec, the mod's own stack format for large counts, on NBT and on a
 * FriendlyByteBuf, and SyncPersonalStoragePacket, whose encoding carries such stacks. The NBT test
 * covers empty stacks and tags with a missing or zero large count. The wire test writes mixed
 * stacks and then a marker, to prove each read takes exactly one write. The packet test compares
 * bytes across an encode, decode and encode round trip.
 */
package com.pribetor.hdws.util;

import static com.pribetor.hdws.TestItems.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pribetor.hdws.gear.network.SyncPersonalStoragePacket;
import com.pribetor.hdws.storage.PersonalStorageData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Counts above a byte through the mod's own codec, on NBT and on the wire, and the storage packet built on it. */
class LargeStackCodecTest {

    /**
     * A PLAIN stack with a custom "Mark" string tag, so the round trip must keep tags as well as
     * the count.
     */
    private static ItemStack tagged(int count) {
        ItemStack stack = stack(PLAIN, count);
        stack.m_41784_().m_128359_("Mark", "x");
        return stack;
    }

    @Test
    void loadHandlesEmptyAndMissingOrBadCountTags() {
        assertTrue(LargeStackCodec.save(ItemStack.EMPTY).m_128456_());
        assertTrue(LargeStackCodec.load(new CompoundTag()).isEmpty());

        CompoundTag withoutCount = LargeStackCodec.save(stack(PLAIN, 20));
        // Removing COUNT_TAG and setting a plain Count of 7 imitates data saved without the codec;
        // load falls back to that count.
        withoutCount.m_128473_(LargeStackCodec.COUNT_TAG);
        withoutCount.m_128344_("Count", (byte) 7);
        assertEquals(7, LargeStackCodec.load(withoutCount).getCount(), "plain stack data keeps its count");

        CompoundTag zero = LargeStackCodec.save(stack(PLAIN, 20));
        // Zero in COUNT_TAG, over a saved 20, loads as 1: neither 0 nor the earlier 20.
        zero.m_128405_(LargeStackCodec.COUNT_TAG, 0);
        assertEquals(1, LargeStackCodec.load(zero).getCount(), "a stored count never empties the stack");
    }

    @Test
    void writeAndReadKeepLargeAndEmptyStacksInOrder() {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        LargeStackCodec.write(buf, stack(SMALL_STACK, 200));
        LargeStackCodec.write(buf, ItemStack.EMPTY);
        ItemStack tagged = tagged(130);
        LargeStackCodec.write(buf, tagged);
        // A marker after the three stacks. Reading it back as 0x5EED, with no bytes left, shows
        // the three reads used exactly the written bytes, the empty stack included.
        buf.writeInt(0x5EED);
        assertEquals(130, tagged.getCount(), "writing leaves the caller's stack alone");

        FriendlyByteBuf in = new FriendlyByteBuf(buf.toByteArray());
        ItemStack first = LargeStackCodec.read(in);
        assertEquals(200, first.getCount());
        assertSame(SMALL_STACK, first.getItem());
        assertTrue(LargeStackCodec.read(in).isEmpty());
        ItemStack third = LargeStackCodec.read(in);
        assertEquals(130, third.getCount());
        assertEquals("x", third.m_41783_().m_128461_("Mark"));
        assertEquals(0x5EED, in.readInt(), "each read consumes exactly what its write wrote");
        assertEquals(0, in.readableBytes());
    }

    @Test
    void syncPersonalStoragePacketSurvivesEncodeDecode() {
        PersonalStorageData.StoredItem big = new PersonalStorageData.StoredItem();
        // A count of 5000 and non-zero tab, position and rotation give the encoder values that a
        // default field would not reveal.
        big.tab = 2; big.x = 5; big.y = 70; big.rot = 1; big.stack = stack(PLAIN, 5000);
        SyncPersonalStoragePacket packet = new SyncPersonalStoragePacket("zone:a", 8, 80, 13, 3, true,
                List.of("Ammo", ""), List.of(big), 0b1011);

        FriendlyByteBuf wire = new FriendlyByteBuf();
        SyncPersonalStoragePacket.encode(packet, wire);
        byte[] sent = wire.toByteArray();
        SyncPersonalStoragePacket decoded = SyncPersonalStoragePacket.decode(new FriendlyByteBuf(sent));
        FriendlyByteBuf again = new FriendlyByteBuf();
        SyncPersonalStoragePacket.encode(decoded, again);

        // The wire form is fixed by the fields, so equal bytes mean decode kept every field.
        assertArrayEquals(sent, again.toByteArray());
    }
}
