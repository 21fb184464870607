// Stand-in for TaCZ's SyncConfig: the synced server settings the mod reads (ammo box stack multiplier, from the index).
package com.tacz.guns.config.sync;

import com.tacz.guns.api.TimelessAPI;

public final class SyncConfig {
    public static final IntValue AMMO_BOX_STACK_SIZE = new IntValue(TimelessAPI.getAmmoBoxStackMultiplier());

    private SyncConfig() {}

    public static final class IntValue {
        private volatile int value;

        public IntValue(int value) {
            this.value = value;
        }

        public Integer get() {
            return value;
        }
    }
}
