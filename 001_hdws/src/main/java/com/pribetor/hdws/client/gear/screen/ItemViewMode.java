package com.pribetor.hdws.client.gear.screen;

/**
 * Modalita di filtro della vista degli item.
 */
public enum ItemViewMode {
    /**
     * Item view filter choices; declaration order fixes each ordinal().
     */
    ALL,
    WEAPONS,
    ARMOR,
    MISC
}
