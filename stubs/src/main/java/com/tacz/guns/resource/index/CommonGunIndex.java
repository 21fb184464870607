// Stand-in for TaCZ's CommonGunIndex: a gun's index entry on both sides (type, name key, data).
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.data.gun.GunData;

public class CommonGunIndex {
    private final String type;
    private final String name;
    private final GunData gunData;

    public CommonGunIndex(String type, String name, GunData gunData) {
        this.type = type;
        this.name = name;
        this.gunData = gunData;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public GunData getGunData() {
        return gunData;
    }
}
