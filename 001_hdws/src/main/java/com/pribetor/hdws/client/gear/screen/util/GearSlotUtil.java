/*
 * Maps move-packet locations to gear slots. tryGearSlot translates each of the ten equipment
 * locations to the slot of the same name and returns null otherwise; requireGearSlot and
 * isEquipment are built on it, so a new location only needs a case there. isPlate checks the two
 * plate locations directly.
 */
package com.pribetor.hdws.client.gear.screen.util;

import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.network.MoveGearItemPacket;

import javax.annotation.Nullable;

public final class GearSlotUtil {
    private GearSlotUtil() {
    }

    /**
     * Null input and any location without a case reach the default path and give null rather than
     * an exception.
     */
    @Nullable
    public static GearSlot tryGearSlot(MoveGearItemPacket.Location loc) {
        if (loc == null) {
            return null;
        }

        GearSlot slot;
        switch (loc) {
            case MAIN_WEAPON -> slot = GearSlot.MAIN_WEAPON;
            case SECONDARY_WEAPON -> slot = GearSlot.SECONDARY_WEAPON;
            case KNIFE -> slot = GearSlot.KNIFE;
            case GRENADE -> slot = GearSlot.GRENADE;
            case HELMET -> slot = GearSlot.HELMET;
            case CHESTPLATE -> slot = GearSlot.CHESTPLATE;
            case LEGGINGS -> slot = GearSlot.LEGGINGS;
            case BOOTS -> slot = GearSlot.BOOTS;
            case PLATE_1 -> slot = GearSlot.PLATE_1;
            case PLATE_2 -> slot = GearSlot.PLATE_2;
            default -> {
                return null;
            }
        }
        return slot;
    }

    /**
     * Uses the same mapping but throws IllegalArgumentException naming the location, and null
     * input also throws.
     */
    public static GearSlot requireGearSlot(MoveGearItemPacket.Location loc) {
        GearSlot slot = tryGearSlot(loc);
        if (slot == null) {
            throw new IllegalArgumentException("Location is not an equipment slot: " + loc);
        }
        return slot;
    }

    public static boolean isPlate(MoveGearItemPacket.Location loc) {
        return loc == MoveGearItemPacket.Location.PLATE_1
                || loc == MoveGearItemPacket.Location.PLATE_2;
    }

    public static boolean isEquipment(MoveGearItemPacket.Location loc) {
        return tryGearSlot(loc) != null;
    }
}
