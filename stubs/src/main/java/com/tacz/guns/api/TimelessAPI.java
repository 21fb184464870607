// Stand-in for TaCZ's TimelessAPI: index lookups backed by the shipped com/tacz/guns/tacz-index.json.
package com.tacz.guns.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.resource.IndexJson;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final Map<ResourceLocation, CommonGunIndex> GUNS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ClientGunIndex> CLIENT_GUNS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, CommonAmmoIndex> AMMO = new LinkedHashMap<>();
    private static final Map<ResourceLocation, CommonAttachmentIndex> ATTACHMENTS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ClientAttachmentIndex> CLIENT_ATTACHMENTS = new LinkedHashMap<>();
    private static int ammoBoxStackMultiplier;

    static {
        // The index is read once, when the class initialises, and never reloads; TaCZ's own API
        // serves indexes rebuilt when gun packs load.
        try (InputStream in = TimelessAPI.class.getResourceAsStream("/com/tacz/guns/tacz-index.json")) {
            if (in == null) throw new IllegalStateException("tacz-index.json is missing from the classpath");
            load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TimelessAPI() {}

    private static void load(JsonObject root) {
        for (Map.Entry<String, JsonElement> e : IndexJson.getObject(root, "guns").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            ResourceLocation id = new ResourceLocation(e.getKey());
            CommonGunIndex idx = new CommonGunIndex(IndexJson.getString(o, "type", ""),
                    IndexJson.getString(o, "name", ""), GunData.fromJson(o));
            GUNS.put(id, idx);
            CLIENT_GUNS.put(id, new ClientGunIndex(idx));
        }
        ammoBoxStackMultiplier = IndexJson.getInt(IndexJson.getObject(root, "ammo_box"), "stack_size_multiplier", 1);
        for (Map.Entry<String, JsonElement> e : IndexJson.getObject(root, "ammo").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            AMMO.put(new ResourceLocation(e.getKey()),
                    new CommonAmmoIndex(IndexJson.getString(o, "name", ""), IndexJson.getInt(o, "stack_size", 64)));
        }
        for (Map.Entry<String, JsonElement> e : IndexJson.getObject(root, "attachments").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            ResourceLocation id = new ResourceLocation(e.getKey());
            CommonAttachmentIndex idx = new CommonAttachmentIndex(
                    AttachmentType.valueOf(IndexJson.getString(o, "type", "NONE").toUpperCase(Locale.ROOT)),
                    IndexJson.getString(o, "name", ""), AttachmentData.fromJson(o));
            ATTACHMENTS.put(id, idx);
            CLIENT_ATTACHMENTS.put(id, new ClientAttachmentIndex(idx, o.has("zoom") ? IndexJson.getFloats(o, "zoom") : null));
        }
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(gunId == null ? null : GUNS.get(gunId));
    }

    public static Optional<ClientGunIndex> getClientGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(gunId == null ? null : CLIENT_GUNS.get(gunId));
    }

    public static Optional<CommonAmmoIndex> getCommonAmmoIndex(ResourceLocation ammoId) {
        return Optional.ofNullable(ammoId == null ? null : AMMO.get(ammoId));
    }

    public static Optional<CommonAttachmentIndex> getCommonAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.ofNullable(attachmentId == null ? null : ATTACHMENTS.get(attachmentId));
    }

    public static Optional<ClientAttachmentIndex> getClientAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.ofNullable(attachmentId == null ? null : CLIENT_ATTACHMENTS.get(attachmentId));
    }

    /** How many ammo stacks an ammo box of level 0 holds (the index's ammo_box entry). */
    public static int getAmmoBoxStackMultiplier() {
        return ammoBoxStackMultiplier;
    }

    public static Set<Map.Entry<ResourceLocation, CommonGunIndex>> getAllCommonGunIndex() {
        return Collections.unmodifiableMap(GUNS).entrySet();
    }

    public static Set<Map.Entry<ResourceLocation, CommonAmmoIndex>> getAllCommonAmmoIndex() {
        return Collections.unmodifiableMap(AMMO).entrySet();
    }

    public static Set<Map.Entry<ResourceLocation, CommonAttachmentIndex>> getAllCommonAttachmentIndex() {
        return Collections.unmodifiableMap(ATTACHMENTS).entrySet();
    }
}
