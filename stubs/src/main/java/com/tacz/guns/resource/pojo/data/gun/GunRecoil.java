// Stand-in for TaCZ's GunRecoil: pitch and yaw recoil keyframes.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class GunRecoil {
    private final GunRecoilKeyFrame[] pitch;
    private final GunRecoilKeyFrame[] yaw;

    public GunRecoil(GunRecoilKeyFrame[] pitch, GunRecoilKeyFrame[] yaw) {
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public static GunRecoil fromJson(JsonObject o) {
        return new GunRecoil(frames(o, "pitch"), frames(o, "yaw"));
    }

    private static GunRecoilKeyFrame[] frames(JsonObject o, String key) {
        if (!o.has(key)) return new GunRecoilKeyFrame[0];
        var arr = o.getAsJsonArray(key);
        GunRecoilKeyFrame[] out = new GunRecoilKeyFrame[arr.size()];
        int i = 0;
        for (JsonElement e : arr) out[i++] = GunRecoilKeyFrame.fromJson(e.getAsJsonObject());
        return out;
    }

    public GunRecoilKeyFrame[] getPitch() {
        return pitch;
    }

    public GunRecoilKeyFrame[] getYaw() {
        return yaw;
    }
}
