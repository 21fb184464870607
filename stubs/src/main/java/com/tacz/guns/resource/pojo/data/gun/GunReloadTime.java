// Stand-in for TaCZ's GunReloadTime: reload times in seconds from empty and tactical (rounds left).
package com.tacz.guns.resource.pojo.data.gun;

public class GunReloadTime {
    private final float emptyTime;
    private final float tacticalTime;

    public GunReloadTime(float emptyTime, float tacticalTime) {
        this.emptyTime = emptyTime;
        this.tacticalTime = tacticalTime;
    }

    public float getEmptyTime() {
        return emptyTime;
    }

    public float getTacticalTime() {
        return tacticalTime;
    }
}
