/*
 * Checks that GearInventoryData and PersonalStorageData survive a save and load, most round trips
 * going through compressed binary NBT so the result matches what a reload from disk reads. Each
 * test fills a source object, serializes it, sometimes edits the tag by hand to mimic old or
 * foreign data, then loads it into a fresh or pre-filled object and asserts on the result. The
 * place helper flattens a GridStack into one list, so position, rotation, pin and count are
 * compared in a single assertion.
 */
package com.pribetor.hdws.gear;

import static com.pribetor.hdws.TestItems.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pribetor.hdws.storage.PersonalStorageData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

/** NBT save/load of the gear data and the personal storage, through compressed binary NBT as on disk. */
class GearDataNbtTest {

    /**
     * Writes the tag compressed and reads it back, so a test fails if a loaded value depends on
     * anything the binary format does not keep.
     */
    static CompoundTag throughBytes(CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, bytes);
        return NbtIo.readCompressed(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * List order is x, y, rotation, pinned flag, stack count; every expected list in the tests
     * follows this order.
     */
    private static List<Object> place(GridStack s) {
        return List.of(s.getX(), s.getY(), s.getRotation(), s.isPinned(), s.getStack().getCount());
    }

    @Test
    void gearDataRoundTripKeepsGridSlotsPinsAndPendingState() throws IOException {
        GearInventoryData data = new GearInventoryData();
        GridStack rifle = new GridStack(stack(RIFLE, 1), 6, 0, 1); // turned 2x4 against the right edge
        rifle.setPinned(true);
        data.getGrid().add(rifle);
        data.getGrid().add(new GridStack(stack(PLAIN, 200), 0, 0, 0));
        data.setSlot(GearSlot.MAIN_WEAPON, stack(RIFLE, 1));
        data.setSlot(GearSlot.GRENADE, stack(SMALL_STACK, 150));
        data.setSlotPinned(GearSlot.KNIFE, true);
        // Bound stacks are kept by index apart from the gear slots, so the helmet bound at index 3
        // must not turn up in the HELMET gear slot, which the load is checked to leave empty.
        data.setBoundStack(3, stack(HELMET, 5));
        // Only one entry of each cooldown array is set, so the array comparison after loading also
        // proves the other entries come back as zero and the lengths stay five and two.
        data.slotCooldowns[1] = 7;
        data.plateCooldowns[0] = 3;
        data.activeWeaponSlot = 2;
        data.moveRevision = 42;
        data.pendingQuickUseSlot = GearSlot.GRENADE;
        data.pendingQuickUseX = 4;
        data.plateCapacity = 2;
        data.markPlatesInCurios();

        GearInventoryData loaded = new GearInventoryData();
        loaded.deserializeNBT(throughBytes(data.serializeNBT()));

        List<GridStack> items = loaded.getGrid().getItems();
        assertEquals(2, items.size());
        // Items come back in the order they were added, so index 0 is the rifle with its rotation
        // 1 and pin intact.
        assertEquals(List.of(6, 0, 1, true, 1), place(items.get(0)));
        assertEquals(List.of(0, 0, 0, false, 200), place(items.get(1)));
        // The counts 150 here and 200 in the grid come back exactly as saved.
        assertEquals(150, loaded.getSlot(GearSlot.GRENADE).getCount());
        assertSame(RIFLE, loaded.getSlot(GearSlot.MAIN_WEAPON).getItem());
        assertTrue(loaded.getSlot(GearSlot.HELMET).isEmpty());
        assertTrue(loaded.isSlotPinned(GearSlot.KNIFE));
        assertFalse(loaded.isSlotPinned(GearSlot.MAIN_WEAPON));
        assertSame(HELMET, loaded.getBoundStack(3).getItem());
        assertArrayEquals(new int[] {0, 7, 0, 0, 0}, loaded.slotCooldowns);
        assertArrayEquals(new int[] {3, 0}, loaded.plateCooldowns);
        assertEquals(List.of(2, 42L, GearSlot.GRENADE, 4, 2, true), List.of(loaded.activeWeaponSlot,
                loaded.moveRevision, loaded.pendingQuickUseSlot, loaded.pendingQuickUseX, loaded.plateCapacity,
                loaded.platesInCurios()));
    }

    @Test
    void loadRepacksStacksThatNoLongerFitAndClearsMissingSlots() {
        GearInventoryData sender = new GearInventoryData();
        sender.getGrid().add(new GridStack(stack(PLAIN, 1), 0, 0, 0));
        sender.getGrid().add(new GridStack(stack(HELMET, 1), 7, 9, 0)); // 1x2 from the last row
        sender.getGrid().add(new GridStack(stack(PLAIN, 2), 0, 0, 0));  // on top of the first
        CompoundTag tag = sender.serializeNBT();
        // The tag is edited under the HELMET key before loading, and the assertions require the
        // HELMET slot filled on the receiving side to come out empty.
        tag.m_128473_("HELMET");

        GearInventoryData loaded = new GearInventoryData();
        loaded.setSlot(GearSlot.HELMET, stack(HELMET, 1));
        loaded.setSlotPinned(GearSlot.BOOTS, true);
        // The load keeps the first stack at (0,0) and gives each later stack that cannot keep its
        // cell the next free cell in order: the helmet lands at (1,0) and the second PLAIN stack
        // at (2,0). The BOOTS pin set beforehand is dropped as well.
        loaded.deserializeNBT(tag);

        List<GridStack> items = loaded.getGrid().getItems();
        assertEquals(List.of(0, 0, 0, false, 1), place(items.get(0)), "the first stack keeps its cell");
        assertEquals(List.of(1, 0, 0, false, 1), place(items.get(1)));
        assertEquals(List.of(2, 0, 0, false, 2), place(items.get(2)));
        assertTrue(loaded.getSlot(GearSlot.HELMET).isEmpty());
        assertFalse(loaded.isSlotPinned(GearSlot.BOOTS));
    }

    @Test
    void syncedLoadAdoptsTheSendersGridSizeWithinFourToSixteen() {
        CompoundTag tag = new GearInventoryData().serializeNBT();
        // A width of 20 and a height of 2 lie outside four to sixteen, so the synced load clamps
        // them to 16 and 4.
        tag.m_128405_("GridWidth", 20);
        tag.m_128405_("GridHeight", 2);
        ListTag items = new ListTag();
        items.add(new GridStack(stack(RIFLE, 1), 12, 2, 0).save()); // fits only a 16x4 grid
        tag.m_128469_("Grid").m_128365_("Items", items);

        GearInventoryData client = new GearInventoryData();
        // The 4x2 rifle at (12,2) covers columns 12 to 15 and rows 2 to 3, so only after the
        // clamped 16x4 size is taken does it keep its saved cell.
        client.deserializeSyncedNBT(tag);

        assertEquals(16, client.getGrid().getWidth());
        assertEquals(4, client.getGrid().getHeight());
        assertEquals(List.of(12, 2, 0, false, 1), place(client.getGrid().getItems().get(0)));
    }

    @Test
    void gridStackReadsALegacyBooleanRotation() {
        CompoundTag tag = new GridStack(stack(HELMET, 3), 1, 2, 0).save();
        // The saved tag gets a boolean under Rot, as legacy data holds it; load reads true as
        // rotation 1, which makes the 1x2 helmet 2 wide.
        tag.m_128379_("Rot", true);
        GridStack loaded = GridStack.load(tag);
        assertEquals(1, loaded.getRotation());
        assertEquals(2, loaded.getWidth());
        assertEquals(3, loaded.getStack().getCount());
    }

    @Test
    void personalStorageRoundTripKeepsTabsGeometryItemsAndNames() throws IOException {
        PersonalStorageData data = new PersonalStorageData();
        assertTrue(data.grantTab(3)); // mask 0b1001: unlocked tabs need not be contiguous
        assertTrue(data.ensureStorage("zone:a", 4, 6, 5));
        // The returned 1 is the count placed; after loading, find at the same tab and cell gives a
        // 2x4 footprint with rotation 1.
        assertEquals(1, data.insertAt("zone:a", stack(RIFLE, 1), 3, 2, 0, 1));
        data.add("zone:a", 0, 0, 0, 1, 1, 0, stack(PLAIN, 1000));
        data.setTabName("zone:a", 3, "Ammo");
        data.items("zone:b").add(new PersonalStorageData.StoredItem()); // an empty entry is not saved

        PersonalStorageData loaded = new PersonalStorageData();
        loaded.deserializeNBT(throughBytes(data.serializeNBT()));

        assertEquals(0b1001, loaded.unlockedMask());
        assertArrayEquals(new int[] {4, 6, 5}, loaded.geometry("zone:a"));
        // zone:b was only reached through items(), and geometry reports 8, 80, 13 for it.
        assertArrayEquals(new int[] {8, 80, 13}, loaded.geometry("zone:b"));
        assertTrue(loaded.items("zone:b").isEmpty());
        PersonalStorageData.StoredItem rifle = loaded.find("zone:a", 3, 2, 0);
        assertEquals(List.of(2, 4, 1), List.of(rifle.w, rifle.h, rifle.rot));
        assertSame(RIFLE, rifle.stack.getItem());
        assertEquals(1000, loaded.find("zone:a", 0, 0, 0).stack.getCount());
        assertEquals("Ammo", loaded.getTabName("zone:a", 3));
        // A tab that was never named reads as null, not as an empty string.
        assertNull(loaded.getTabName("zone:a", 0));
    }

    @Test
    void personalStorageLegacyTagsUnlockByBonus() {
        PersonalStorageData data = new PersonalStorageData();
        CompoundTag legacy = new CompoundTag();
        legacy.m_128405_("Bonus", 4);
        data.deserializeNBT(legacy);
        // Bonus 4 unlocks tab 0 plus four more, giving mask 0b11111.
        assertEquals(0b11111, data.unlockedMask());

        legacy.m_128379_("All", true);
        data.deserializeNBT(legacy);
        // All set to true on the same tag unlocks TABS tabs, whatever Bonus holds.
        assertEquals(PersonalStorageData.TABS, data.unlockedTabs());

        CompoundTag highBitsOnly = new CompoundTag();
        // Only bit 20 is set, which lies outside the tabs the mask keeps, so no valid tab remains.
        highBitsOnly.m_128405_("UnlockedTabMask", 1 << 20);
        data.deserializeNBT(highBitsOnly);
        assertEquals(1, data.unlockedMask(), "an empty mask falls back to tab 0");
    }
}
