/*
 * Ten gear slots, whose names and ordinals double as saved keys.
 */
package com.pribetor.hdws.gear;

public enum GearSlot {
    MAIN_WEAPON, SECONDARY_WEAPON, KNIFE, GRENADE,
    HELMET, CHESTPLATE, LEGGINGS, BOOTS,
    PLATE_1, PLATE_2
}
