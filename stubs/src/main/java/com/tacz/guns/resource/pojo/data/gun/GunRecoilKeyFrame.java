// Stand-in for TaCZ's GunRecoilKeyFrame: a recoil range [min, max] of a key frame.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.JsonObject;
import com.tacz.guns.resource.IndexJson;

public class GunRecoilKeyFrame {
    private final float[] value;

    public GunRecoilKeyFrame(float[] value) {
        this.value = value;
    }

    public static GunRecoilKeyFrame fromJson(JsonObject o) {
        return new GunRecoilKeyFrame(IndexJson.getFloats(o, "value"));
    }

    public float[] getValue() {
        return value;
    }
}
