// Stand-in for TaCZ's BulletData: per-shot damage, pellets, headshot multiplier and armor ignore.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.JsonObject;
import com.tacz.guns.resource.IndexJson;

public class BulletData {
    private final float damageAmount;
    private final int bulletAmount;
    private final float headShotMultiplier;
    private final float armorIgnore;

    public BulletData(float damageAmount, int bulletAmount, float headShotMultiplier, float armorIgnore) {
        this.damageAmount = damageAmount;
        this.bulletAmount = bulletAmount;
        this.headShotMultiplier = headShotMultiplier;
        this.armorIgnore = armorIgnore;
    }

    public static BulletData fromJson(JsonObject o) {
        return new BulletData(IndexJson.getFloat(o, "damage", 0f), IndexJson.getInt(o, "bullet_amount", 1),
                IndexJson.getFloat(o, "head_shot_multiplier", 1f), IndexJson.getFloat(o, "armor_ignore", 0f));
    }

    public float getDamageAmount() {
        return damageAmount;
    }

    public int getBulletAmount() {
        return bulletAmount;
    }

    public float getHeadShotMultiplier() {
        return headShotMultiplier;
    }

    public float getArmorIgnore() {
        return armorIgnore;
    }
}
