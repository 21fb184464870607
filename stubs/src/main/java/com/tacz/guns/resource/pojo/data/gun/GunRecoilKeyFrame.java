// Stand-in for TaCZ's GunRecoilKeyFrame: a recoil range [min, max] at a time.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.JsonObject;
import com.tacz.guns.resource.IndexJson;

public class GunRecoilKeyFrame {
    private final float time;
    private final float[] value;

    public GunRecoilKeyFrame(float time, float[] value) {
        this.time = time;
        this.value = value;
    }

    public static GunRecoilKeyFrame fromJson(JsonObject o) {
        return new GunRecoilKeyFrame(IndexJson.getFloat(o, "time", 0f), IndexJson.getFloats(o, "value"));
    }

    public float[] getValue() {
        return value;
    }
}
