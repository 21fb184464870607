// Stand-in for TaCZ's AttachmentData: an attachment's weight, extended-mag level and named modifiers.
package com.tacz.guns.resource.pojo.data.attachment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.resource.IndexJson;
import it.unimi.dsi.fastutil.Pair;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentData {
    private final float weight;
    private final int extendedMagLevel;
    private final Map<String, JsonProperty<?>> modifier;

    public AttachmentData(float weight, int extendedMagLevel, Map<String, JsonProperty<?>> modifier) {
        this.weight = weight;
        this.extendedMagLevel = extendedMagLevel;
        this.modifier = Collections.unmodifiableMap(new LinkedHashMap<>(modifier));
    }

    /**
     * Each modifier is a number (a factor), an object with addend/percent/multiplier (a Modifier),
     * or an object with "pitch" and "yaw" objects (a Pair of Modifiers, as "recoil" uses).
     */
    public static AttachmentData fromJson(JsonObject o) {
        Map<String, JsonProperty<?>> mods = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : IndexJson.getObject(o, "modifier").entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive()) {
                mods.put(e.getKey(), new JsonProperty<>(v.getAsDouble()));
            } else if (v.isJsonObject() && v.getAsJsonObject().has("pitch")) {
                JsonObject r = v.getAsJsonObject();
                mods.put(e.getKey(), new JsonProperty<>(Pair.of(Modifier.fromJson(r.getAsJsonObject("pitch")),
                        Modifier.fromJson(IndexJson.getObject(r, "yaw")))));
            } else if (v.isJsonObject()) {
                mods.put(e.getKey(), new JsonProperty<>(Modifier.fromJson(v.getAsJsonObject())));
            }
        }
        return new AttachmentData(IndexJson.getFloat(o, "weight", 0f), IndexJson.getInt(o, "extended_mag_level", 0), mods);
    }

    public float getWeight() {
        return weight;
    }

    public int getExtendedMagLevel() {
        return extendedMagLevel;
    }

    public Map<String, JsonProperty<?>> getModifier() {
        return modifier;
    }
}
