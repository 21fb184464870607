// Stand-in for TaCZ's CommonAmmoIndex: an ammo type's index entry (name key, stack size).
package com.tacz.guns.resource.index;

public class CommonAmmoIndex {
    private final String name;
    private final int stackSize;

    public CommonAmmoIndex(String name, int stackSize) {
        this.name = name;
        this.stackSize = stackSize;
    }

    public String getName() {
        return name;
    }

    public int getStackSize() {
        return stackSize;
    }
}
