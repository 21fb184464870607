// Stand-in for TaCZ's FireMode: a gun's fire modes.
package com.tacz.guns.api.item.gun;

public enum FireMode {
    SEMI, AUTO, BURST, UNKNOWN
}
