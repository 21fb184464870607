// Stand-in for TaCZ's GunReloadData: reload kind and its feed times.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.JsonObject;
import com.tacz.guns.resource.IndexJson;
import java.util.Locale;

public class GunReloadData {
    private final FeedType type;
    private final GunReloadTime feed;

    public GunReloadData(FeedType type, GunReloadTime feed) {
        this.type = type;
        this.feed = feed;
    }

    public static GunReloadData fromJson(JsonObject o) {
        JsonObject feed = IndexJson.getObject(o, "feed");
        return new GunReloadData(FeedType.valueOf(IndexJson.getString(o, "type", "MAGAZINE").toUpperCase(Locale.ROOT)),
                new GunReloadTime(IndexJson.getFloat(feed, "empty", 0f), IndexJson.getFloat(feed, "tactical", 0f)));
    }

    public FeedType getType() {
        return type;
    }

    public GunReloadTime getFeed() {
        return feed;
    }
}
