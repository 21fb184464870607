/*
 * Lists the eight gear screen modes, from equipment through loot containers to storage.
 */
package com.pribetor.hdws.client.gear.screen;

public enum GearScreenMode {
    EQUIPMENT,
    CREATIVE,
    ZONE,
    TRASH,
    LOOT_BAG,
    LOOT_CRATE,
    CRATE_SETTINGS,
    STORAGE
}
