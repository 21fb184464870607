// Stand-in for TaCZ's Modifier: result = (base + addend) * (1 + percent) * multiplier.
package com.tacz.guns.resource.pojo.data.attachment;

import com.google.gson.JsonObject;
import com.tacz.guns.resource.IndexJson;

public class Modifier {
    private final double addend;
    private final double percent;
    private final double multiplier;

    public Modifier(double addend, double percent, double multiplier) {
        this.addend = addend;
        this.percent = percent;
        this.multiplier = multiplier;
    }

    public static Modifier fromJson(JsonObject o) {
        return new Modifier(IndexJson.getDouble(o, "addend", 0), IndexJson.getDouble(o, "percent", 0),
                IndexJson.getDouble(o, "multiplier", 1));
    }

    public double getAddend() {
        return addend;
    }

    public double getPercent() {
        return percent;
    }

    public double getMultiplier() {
        return multiplier;
    }

    @Override
    public String toString() {
        return "Modifier{addend=" + addend + ", percent=" + percent + ", multiplier=" + multiplier + "}";
    }
}
