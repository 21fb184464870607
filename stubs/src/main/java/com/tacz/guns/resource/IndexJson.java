// Stand-in for TaCZ's IndexJson: small JSON helpers used to read the shipped tacz-index.json.
package com.tacz.guns.resource;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public final class IndexJson {
    private IndexJson() {}

    public static float getFloat(JsonObject o, String key, float def) {
        return o != null && o.has(key) ? o.get(key).getAsFloat() : def;
    }

    public static double getDouble(JsonObject o, String key, double def) {
        return o != null && o.has(key) ? o.get(key).getAsDouble() : def;
    }

    public static int getInt(JsonObject o, String key, int def) {
        return o != null && o.has(key) ? o.get(key).getAsInt() : def;
    }

    public static String getString(JsonObject o, String key, String def) {
        return o != null && o.has(key) ? o.get(key).getAsString() : def;
    }

    public static ResourceLocation getId(JsonObject o, String key, ResourceLocation def) {
        return o != null && o.has(key) ? new ResourceLocation(o.get(key).getAsString()) : def;
    }

    public static JsonObject getObject(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    public static float[] getFloats(JsonObject o, String key) {
        if (o == null || !o.has(key)) return new float[0];
        JsonArray a = o.getAsJsonArray(key);
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    public static int[] getInts(JsonObject o, String key) {
        if (o == null || !o.has(key)) return new int[0];
        JsonArray a = o.getAsJsonArray(key);
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }

    public static List<String> getStrings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o == null || !o.has(key)) return out;
        for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }
}
