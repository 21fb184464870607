// Stand-in for TaCZ's ClientGunIndex: a gun's client index entry (name key, type, data).
package com.tacz.guns.client.resource.index;

import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

public class ClientGunIndex {
    private final CommonGunIndex common;

    public ClientGunIndex(CommonGunIndex common) {
        this.common = common;
    }

    public String getName() {
        return common.getName();
    }

    public String getType() {
        return common.getType();
    }

    public GunData getGunData() {
        return common.getGunData();
    }
}
